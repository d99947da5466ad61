/*
 * Runs after a preceding Completion step. It sends payload 2E 30 00 01 with first argument 0x3F
 * and passes the answer to ResetResponseHandler, which reports on the same simple callback.
 */
package ecu;

import command.Completion;
import protocol.Request;

class ResetTask implements Completion {
    final BmwEcuAdapter ecu;
    final BaseEcu.SimpleCallback callback;

    ResetTask(BmwEcuAdapter bmwEcu, BaseEcu.SimpleCallback simpleCallback) {
        this.ecu = bmwEcu;
        this.callback = simpleCallback;
    }

    @Override
    public void onFailure(Exception e) {
        // A failure in the preceding step is reported as is, with no request sent.
        callback.onFailure(e);
    }

    @Override
    public void onComplete() {
        Request request = new Request(
                (byte) 0x3F,
                new byte[]{0x2E, 0x30, 0x00, 0x01}
        );
        ecu.connection.sendWithProtocol(request, new ResetResponseHandler(this));
    }
}

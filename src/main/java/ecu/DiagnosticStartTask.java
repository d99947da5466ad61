/*
 * Runs after a preceding Completion step finishes. It sends payload 10 03 and hands the answer to
 * DiagnosticStartHandler, which then triggers a delayed reset with the same error callback.
 */
package ecu;

import command.Completion;
import protocol.Request;

class DiagnosticStartTask implements Completion {
    final BmwEcuAdapter ecu;
    final BaseEcu.ErrorCallback callback;

    DiagnosticStartTask(BmwEcuAdapter bmwEcu, BaseEcu.ErrorCallback errorCallback) {
        this.ecu = bmwEcu;
        this.callback = errorCallback;
    }

    @Override
    public void onFailure(Exception e) {
        // A failure in the preceding step is reported as is, and no request is sent.
        callback.onFailure(e);
    }

    @Override
    public void onComplete() {
        Request diagnosticStart = new Request(
           (byte) 0x12,
            new byte[]{0x10, 0x03}
        );

        ecu.connection.sendWithProtocol(diagnosticStart, new DiagnosticStartHandler(this));

    }
}

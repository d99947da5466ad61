/*
 * Starts the authentication read chain after a preceding Completion step finishes. It sends
 * payload 22 40 01 and routes the answer to a SeedRequestCallback that holds this task. The later
 * handlers reach the adapter, the address callback and the shared EcuStatus through this object.
 */
package ecu;

import command.Completion;
import protocol.Request;

class AuthSequenceTask implements Completion {
    final BmwEcuAdapter ecu;
    final BaseEcu.AddressCallback callback;
    final EcuStatus details;

    AuthSequenceTask(BmwEcuAdapter bmwEcu, BaseEcu.AddressCallback addressCallback, EcuStatus ecuDetails) {
        this.ecu = bmwEcu;
        this.callback = addressCallback;
        this.details = ecuDetails;
    }

    @Override
    public void onFailure(Exception e) {
        // A failure in the preceding step ends the chain before any request is sent.
        callback.onFailure(e);
    }

    @Override
    public void onComplete() {
        Request request = new Request(
            (byte) 0x12,
            new byte[]{0x22, 0x40, 0x01}
        );

        ecu.connection.sendWithProtocol(request, new SeedRequestCallback(this));
    }
}

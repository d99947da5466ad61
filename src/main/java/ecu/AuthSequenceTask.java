package ecu;

import command.Completion;
import protocol.Request;

class AuthSequenceTask implements Completion {
    final BmwEcuAdapter ecu;
    final BaseEcu.AddressCallback callback;
    final EcuDetails details;

    AuthSequenceTask(BmwEcuAdapter bmwEcu, BaseEcu.AddressCallback addressCallback, EcuDetails ecuDetails) {
        this.ecu = bmwEcu;
        this.callback = addressCallback;
        this.details = ecuDetails;
    }

    @Override
    public void onFailure(Exception e) {
        callback.onFailure(e);
    }

    @Override
    public void onComplete() {
        Request extendedSessionStart = new Request(
            (byte) 0x12,
            new byte[]{}
        );

        ecu.connection.sendWithProtocol(extendedSessionStart, new SeedRequestCallback(this));
    }
}

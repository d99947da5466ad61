package app.diagnostics;

import adapter.Adapter;
import protocol.AckResponse;
import protocol.Request;
import ecu.BaseEcu;

// Starts by opening the extended diagnostic session and stops by returning to the default session
public class SessionFlowOne extends ServiceSelector {
    public SessionFlowOne(Adapter connection) {
        super(connection);
    }

    // Sends the payload to the DSC and succeeds when the answer is the given service's positive response
    final void send(byte[] payload, int responseServiceId, BaseEcu.VoidCallback callback) {
        connection.sendWithProtocol(new Request((byte) 0x29, payload), new Adapter.MessageCallback() {
            @Override
            public void onError(Exception e) {
                callback.onFailure();
            }

            @Override
            public void onResponse(AckResponse res) {
                if (res.getServiceId() != responseServiceId) {
                    callback.onFailure();
                    return;
                }

                callback.onSuccess();
            }
        });
    }

    @Override
    public void start(BaseEcu.VoidCallback callback) {
        send(new byte[]{0x10, 0x03}, 0x50, callback);
    }

    @Override
    public void stop(BaseEcu.VoidCallback callback) {
        send(new byte[]{0x10, 0x01}, 0x50, callback);
    }
}

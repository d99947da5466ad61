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

    final void sendSession(byte session, BaseEcu.VoidCallback callback) {
        Request request = new Request((byte) 0x29, new byte[]{0x10, session});
        connection.sendWithProtocol(request, new Adapter.MessageCallback() {
            @Override
            public void onError(Exception e) {
                callback.onFailure();
            }

            @Override
            public void onResponse(AckResponse res) {
                if (res.getServiceId() != 0x50) {
                    callback.onFailure();
                    return;
                }

                callback.onSuccess();
            }
        });
    }

    @Override
    public void start(BaseEcu.VoidCallback callback) {
        sendSession((byte) 0x03, callback);
    }

    @Override
    public void stop(BaseEcu.VoidCallback callback) {
        sendSession((byte) 0x01, callback);
    }
}

package app.diagnostics;

import adapter.Adapter;
import protocol.AckResponse;
import protocol.Request;
import ecu.BaseEcu;

// Opens the extended diagnostic session, then starts (start) or stops (stop) the routine
public class SessionFlowTwo extends SessionFlowOne {
    public SessionFlowTwo(Adapter connection) {
        super(connection);
    }

    final void sendRoutine(byte control, BaseEcu.VoidCallback callback) {
        sendSession((byte) 0x03, new BaseEcu.VoidCallback() {
            @Override
            public void onSuccess() {
                Request request = new Request((byte) 0x29, new byte[]{0x31, control, 0x0F, 0x0C});
                connection.sendWithProtocol(request, new Adapter.MessageCallback() {
                    @Override
                    public void onError(Exception e) {
                        callback.onFailure();
                    }

                    @Override
                    public void onResponse(AckResponse res) {
                        if (res.getServiceId() != 0x71) {
                            callback.onFailure();
                            return;
                        }

                        callback.onSuccess();
                    }
                });
            }

            @Override
            public void onFailure() {
                callback.onFailure();
            }
        });
    }

    @Override
    public void start(BaseEcu.VoidCallback callback) {
        sendRoutine((byte) 0x01, callback);
    }

    @Override
    public void stop(BaseEcu.VoidCallback callback) {
        sendRoutine((byte) 0x02, callback);
    }
}

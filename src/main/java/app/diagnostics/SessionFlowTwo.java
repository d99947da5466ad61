package app.diagnostics;

import adapter.Adapter;
import ecu.BaseEcu;

// Opens the extended diagnostic session, then starts (start) or stops (stop) the routine
public class SessionFlowTwo extends SessionFlowOne {
    public SessionFlowTwo(Adapter connection) {
        super(connection);
    }

    final void sendRoutine(byte control, BaseEcu.VoidCallback callback) {
        send(new byte[]{0x10, 0x03}, 0x50, new BaseEcu.VoidCallback() {
            @Override
            public void onSuccess() {
                send(new byte[]{0x31, control, 0x0F, 0x0C}, 0x71, callback);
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

package app.diagnostics;

import adapter.Adapter;
import protocol.AckResponse;
import protocol.Request;
import ecu.BaseEcu;

public class SecondProbeHandler extends ServiceSelector {
    public SecondProbeHandler(Adapter connection) {
        super(connection);
    }

    /**
     * Sends the closing request and reports the given result once it is answered or fails.
     * @param callback finish with result
     * @param success result to report
     */
    final void finishProbe(BaseEcu.VoidCallback callback, Boolean success) {
        Request request = new Request((byte) 0x2a, new byte[]{0x10, 0x01});
        connection.sendWithProtocol(request, new Adapter.MessageCallback() {
            @Override
            public void onError(Exception e) {
                if (success) {
                    callback.onSuccess();
                } else {
                    callback.onFailure();
                }
            }

            @Override
            public void onResponse(AckResponse res) {
                if (success) {
                    callback.onSuccess();
                } else {
                    callback.onFailure();
                }
            }
        });
    }

    /**
     * Start the diagnostics.
     * Sends the first request (same for both testing measures), catches ack, performs checks
     * @param callback finish with result
     */
    @Override
    public void start(BaseEcu.VoidCallback callback) {
        Request request = new Request((byte) 0x2a, new byte[]{0x10, 0x03});
        connection.sendWithProtocol(request, new SecondProbeBranchB(this, callback));
    }

    @Override
    public void stop(BaseEcu.VoidCallback callback) {
        Request request = new Request((byte) 0x2a, new byte[]{0x10, 0x03});
        connection.sendWithProtocol(request, new SecondProbeBranchA(this, callback));
    }
}

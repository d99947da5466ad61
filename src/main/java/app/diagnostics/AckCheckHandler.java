package app.diagnostics;

import adapter.Adapter;
import protocol.AckResponse;
import protocol.Request;
import ecu.BaseEcu;

public class AckCheckHandler extends ServiceSelector {
    public AckCheckHandler(Adapter connection) {
        super(connection);
    }

    /**
     * Start the diagnostics.
     * Sends the first request (same for both testing measures), catches ack, performs checks
     * @param callback finish with result
     */
    @Override
    public void start(BaseEcu.VoidCallback callback) {
        Request request = new Request((byte) 0x2A, new byte[]{0x31, 0x20, 0x00});
        connection.sendWithProtocol(request, new Adapter.MessageCallback() {
            /**
             * @param e Exception that occurred during execution
             */
            @Override
            public void onError(Exception e) {
                callback.onFailure();
            }

            /**
             * @param res Response received from ECU
             */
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
    public void stop(BaseEcu.VoidCallback callback) {
        Request request = new Request((byte) 0x2A, new byte[]{0x31, 0x20, 0x01});
        connection.sendWithProtocol(request, new Adapter.MessageCallback() {
            /**
             * @param e Exception that occurred during execution
             */
            @Override
            public void onError(Exception e) {
                callback.onFailure();
            }

            /**
             * @param res Response received from ECU
             */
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
}

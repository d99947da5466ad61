package ecu;

import adapter.Adapter;
import protocol.AckResponse;
import protocol.Request;

// Detects the BMW main series and with it the vehicle interface level the connect screens create:
// 0 unknown, 1 E series (KWP 2000), 2 F series, 3 G series, 4 i series (UDS)
public class InterfaceDetector {
    private final Adapter adapter;

    public interface DetectionCallback {
        void onDetected(int adapterLevel);

        void onError(Exception exception);
    }

    public InterfaceDetector(Adapter adapter) {
        this.adapter = adapter;
    }

    public void detect(final DetectionCallback callback) {
        // UDS: read the integration level (I-Stufe, e.g. "F020-17-07-500") from the central gateway
        Request request = new Request((byte) 0x10, new byte[]{0x22, 0x10, 0x0B});
        adapter.sendWithProtocol(request, new Adapter.MessageCallback() {
            @Override
            public void onResponse(AckResponse response) {
                if (response.getServiceId() != 0x62 || response.getData().length < 7) {
                    detectKwp(callback);
                    return;
                }

                callback.onDetected(levelOf(new String(response.getData(), 3, 4)));
            }

            @Override
            public void onError(Exception exception) {
                detectKwp(callback);
            }
        });
    }

    private void detectKwp(final DetectionCallback callback) {
        // KWP 2000: the CAS answers ReadEcuIdentification
        Request request = new Request((byte) 0x40, new byte[]{0x1A, (byte) 0x80});
        adapter.sendWithProtocol(request, new Adapter.MessageCallback() {
            @Override
            public void onResponse(AckResponse response) {
                callback.onDetected(response.getServiceId() == 0x5A ? 1 : 0);
            }

            @Override
            public void onError(Exception exception) {
                callback.onError(exception);
            }
        });
    }

    private static int levelOf(String mainSeries) {
        if (mainSeries.startsWith("F")) {
            return 2;
        }
        if (mainSeries.startsWith("S")) {
            return 3;
        }
        if (mainSeries.startsWith("I")) {
            return 4;
        }
        return 0;
    }
}

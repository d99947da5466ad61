/*
 * Reads a single byte from the unit at 0x40 using the request 22 10 0C and reports it through
 * ByteListener. A reply is accepted only with service identifier 0x62 and exactly 7 data bytes.
 */
package app.diagnostics;

import adapter.Adapter;
import protocol.AckResponse;
import protocol.Request;

public class VariantCodeReader extends ProbeService {

    public VariantCodeReader(Adapter adapter) {
        super(adapter);
    }

    @Override
    public void execute(final ByteListener listener) {
        Request request = new Request((byte)0x40, new byte[] {0x22, 0x10, 0x0C});

        this.connection.sendWithProtocol(request, new Adapter.MessageCallback() {
            @Override
            public void onFailure(Exception exception) {
                listener.onFailure(exception);
            }

            @Override
            public void onSuccess(AckResponse response) {
                if (response.getServiceId() != 0x62) {
                    listener.onFailure(new Exception("Invalid service identifier"));
                    return;
                }

                // Requiring the exact length guarantees that index 3 exists.
                if (response.getData().length != 7) {
                    listener.onFailure(new Exception("Invalid response"));
                    return;
                }

                // The byte is widened with sign when passed as int, so a raw 0xFF reaches the
                // listener as -1.
                byte value = response.getData()[3];
                listener.onSuccess(value);
            }
        });
    }
}

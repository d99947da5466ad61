/*
 * Sends one fixed request and passes a single byte of the reply to the listener. A reply counts
 * only when its service id is 0x62 and its data is exactly 0x2B (43) bytes long; anything else
 * reaches onFailure.
 */
package app.diagnostics;

import adapter.Adapter;
import protocol.AckResponse;
import protocol.Request;

@SuppressWarnings("unchecked")
public class VersionReader extends ProbeService {
    public VersionReader(Adapter adapter) {
        super(adapter);
    }

    @Override
    public void execute(final ByteListener listener) {
        Request request = new Request((byte) 0x40, new byte[]{0x22, 0x10, 0x0B});
        connection.sendWithProtocol(request, new Adapter.MessageCallback() {
            @Override
            public void onError(Exception exception) {
                listener.onFailure(exception);
            }

            @Override
            public void onResponse(AckResponse ack) {
                if (ack.getServiceId() != 0x62) {
                    listener.onFailure(new Exception("Invalid service identifier"));
                    return;
                }

                if (ack.getData().length != 0x2B) {
                    listener.onFailure(new Exception("Invalid response"));
                    return;
                }

                // The exact-length check above ensures that index 31 exists.
                byte value = ack.getData()[31];

                listener.onSuccess(value);
            }
        });
    }
}

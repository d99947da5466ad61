/*
 * WiFi adapter variant for framed mode: it uses the provider's framed setup and reset command
 * lists and reports isFramed as true. Its dispatchRequest sends the whole request as one command
 * string rather than frame by frame. As a result the base class's multi-frame timing path is not
 * used here and no average response time is set.
 */
package adapter;

import android.content.Context;

import protocol.AckResponse;
import protocol.Request;
import initialization.InitCallback;
import initialization.Initializer;
import parsing.AtResponse;
import io.raldelor.bimmerlink.App;
import io.raldelor.bimmerlink.communication.can.exceptions.ResponseMessageException;

public class VLinkerWifiAdapter extends WifiAdapter {
    public VLinkerWifiAdapter(Context context) {
        super(context);
    }

    @Override
    public boolean isFramed() {
        return true;
    }

    @Override
    protected void configureProtocol(final byte protocolId, final ProtocolCallback callback) {
        // Same flow as the base class, but with the framed command list for the protocol; failure
        // resets the id to -1.
        Initializer initializer = new Initializer(VLinkerWifiAdapter.this, protocol.getFramedProtocolCommands(protocolId));
        initializer.start(
                new InitCallback() {
                    @Override public void onSuccess() {
                        currentProtocol = protocolId;
                        callback.onSuccess();
                    }

                    @Override public void onFailure(Exception e) {
                        currentProtocol = -1;
                        callback.onFailure(e);
                    }
                }
        );
    }

    @Override
    protected void resetProtocol(final ProtocolCallback callback) {
        // As in the base class, the id stays -1 after the reset, so the first request runs
        // configureProtocol.
        currentProtocol = -1;
        new Initializer(App.getInstance().getAdapter(), protocol.getFramedResetCommands()).start(new InitCallback() {
            @Override public void onFailure(Exception e) {
                callback.onFailure(e);
            }

            @Override public void onSuccess() {
                callback.onSuccess();
            }
        });
    }

    @Override
    public void dispatchRequest(final Request request, final MessageCallback callback) {
        // Requests without frames are rejected before any setup or send.
        if (request.getFrames().isEmpty()) {
            callback.onError(new Exception("Empty message."));
            return;
        }

        // Configures the protocol and then re-enters through sendWithProtocol. Once the ids match,
        // that method routes CAN providers back here and sends others down the checksummed path.
        if (request.getProtocol() != currentProtocol) {
            configureProtocol(request.getProtocol(), new ProtocolCallback() {
                @Override
                public void onSuccess() {
                    sendWithProtocol(request, callback);
                }

                @Override
                public void onFailure(Exception e) {
                    callback.onError(new Exception("Adapter could not be configured."));
                }
            });

            return;
        }

        // The complete request text is sent, not just its first frame.
        String messageString = request.toString();
        if (request.expectsNoResponse()) {
            messageString += " 0";
        }

        send(messageString, new RawResponseCallback() {
            @Override
            public void onError(Exception error) {
                callback.onError(error);
            }

            @Override
            public void onResponse(String message) {
                // With no response expected, the reply is ignored and null is delivered.
                if (request.expectsNoResponse()) {
                    callback.onResponse(null);
                    return;
                }

                AtResponse response = new AtResponse(message);
                if (response.isError()) {
                    callback.onError(new Exception("Received error string"));
                    return;
                }

                try {
                    AckResponse responseObject = AckResponse.parse(message);
                    callback.onResponse(responseObject);
                } catch (ResponseMessageException e) {
                    callback.onError(e);
                }
            }
        });
    }
}

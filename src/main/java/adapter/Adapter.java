/*
 * Base class for the diagnostic adapters. Subclasses supply the raw text link through send,
 * connect, disconnect and isConnected, and this class adds protocol selection, request dispatch
 * and reply parsing on top. A request enters through sendWithProtocol, which first runs the
 * provider's setup commands if the request's protocol differs from currentProtocol. It then sends
 * the request either as CAN frames through dispatchRequest or as one checksummed message through
 * sendAndParseResponse. Every step is driven by callbacks, and multi-frame sends keep their
 * progress in the shared fields commandIndex, lastSendTime and responseTimes, so they assume one
 * such request in flight at a time.
 */
package adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import protocols.CanProtocol;
import protocols.ProtocolProvider;
import protocol.AckResponse;
import protocol.DiagResponse;
import messages.Frame;
import protocol.Request;
import command.Completion;
import initialization.InitCallback;
import initialization.InitParams;
import initialization.Initializer;
import parsing.AdapterUtils;
import parsing.AtResponse;
import io.raldelor.bimmerlink.App;
import io.raldelor.bimmerlink.communication.can.exceptions.ResponseMessageException;
import logging.Logger;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class Adapter {
    public ProtocolProvider protocol;
    public Context context;

    /**
     * Id of the protocol the adapter was last configured for. The value -1 means none, which
     * forces the next sendWithProtocol to run the setup commands.
     */
    public byte currentProtocol = -1;

    /**
     * Start time in milliseconds of the frame in flight, or -1 when that frame is the final one
     * and is not timed.
     */
    public long lastSendTime = -1;
    /**
     * Round-trip times of the timed frames of the current multi-frame request; cleared when such a
     * request starts.
     */
    public ArrayList<Long> responseTimes = new ArrayList<>();
    /**
     * Index of the frame last sent in a multi-frame request. Frame 0 is sent separately, so
     * counting restarts at 0 and sendMessageFrame increments before use.
     */
    public int commandIndex;

    public Adapter(Context context) {
        this.context = context;
    }

    /**
     * Writes one command string and must report the adapter's reply, or a failure, through the
     * callback.
     */
    public abstract void send(String message, RawResponseCallback callback);

    /**
     * Records the id without sending any setup commands; passing -1 makes the next request
     * reconfigure.
     */
    public void setCurrentProtocol(byte protocolId) {
        currentProtocol = protocolId;
    }

    public boolean isFramed() {
        return false;
    }

    /**
     * Runs the provider's command list for the protocol. Only success stores the id; failure
     * resets it to -1 so the next request tries the setup again.
     */
    protected void configureProtocol(final byte protocolId, final ProtocolCallback callback) {
        Initializer initializer = new Initializer(Adapter.this, protocol.getProtocolCommands(protocolId));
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

    /**
     * Clears the configured protocol before sending the reset commands and leaves it at -1 even on
     * success, so the first request afterwards always runs configureProtocol.
     */
    protected void resetProtocol(final ProtocolCallback callback) {
        currentProtocol = -1;
        new Initializer(App.getInstance().getAdapter(), protocol.getResetCommands()).start(new InitCallback() {
            @Override public void onFailure(Exception e) {
                callback.onFailure(e);
            }

            @Override public void onSuccess() {
                callback.onSuccess();
            }
        });
    }

    public abstract void connect(BluetoothDevice device, ProtocolProvider protocol, ConnectionCallback callback);

    public abstract void disconnect();

    /**
     * Sends the params' command and succeeds only if the params accept the reply text.
     */
    public void prepare(InitParams params, Completion completion) {
        sendAndValidate(params, completion);
    }

    public byte getCurrentProtocol() {
        return currentProtocol;
    }

    public abstract boolean isConnected();

    /**
     * Requests flagged as multi-frame go out frame by frame with timing; all others send only
     * their first frame.
     */
    protected void dispatchRequest(final Request request, final MessageCallback callback) {
        if (request.isMultiFrame()) {
            sendWithTiming(request, callback);
        } else {
            sendSingleMessage(
                    request,
                    new MessageCallback() {
                        @Override public void onError(Exception e) {
                            callback.onError(e);
                        }

                        @Override public void onResponse(AckResponse response) {
                            callback.onResponse(response);
                        }
                    }
            );
        }
    }

    /**
     * Transport errors and rejected replies both end in completion.onFailure; the reply text is
     * only validated, never parsed further.
     */
    public void sendAndValidate(final InitParams params, final Completion completion) {
        send(
                params.getCommand(),
                new RawResponseCallback() {
                    @Override public void onResponse(String response) {
                        if (params.isValidResponse(response)) {
                            completion.onSuccess();
                        } else {
                            completion.onFailure(new Exception("Invalid response string."));
                        }
                    }

                    @Override public void onError(Exception error) {
                        completion.onFailure(error);
                    }
                }
        );
    }

    /**
     * Path for non-CAN providers: the request text is sent whole and the reply must be one hex
     * message with a header, a length, data and a trailing checksum.
     */
    protected void sendAndParseResponse(final Request request, final MessageCallback callback) {
        send(request.toString(), new RawResponseCallback() {
            @Override public void onError(Exception error) {
                callback.onError(error);
            }

            @Override public void onResponse(String response) {
                AtResponse parsedResponse = new AtResponse(response);
                if (parsedResponse.isError()) {
                    callback.onError(new Exception("Received error string"));
                    return;
                }

                ArrayList<String> lines = AdapterUtils.splitLines(parsedResponse.getCleanedText());
                if (lines.size() == 0) {
                    callback.onError(new Exception("Invalid response"));
                    return;
                }

                // Only the final line returned by AdapterUtils.splitLines is decoded; earlier
                // lines are ignored.
                String line = lines.get(lines.size() - 1);
                byte[] bytes;
                try {
                    bytes = AdapterUtils.hexToBytes(line);
                } catch (IllegalArgumentException e) {
                    callback.onError(new Exception("Invalid response"));
                    return;
                }

                if (bytes.length == 0) {
                    callback.onError(new Exception("Invalid response"));
                    return;
                }

                // Format byte 0x80 carries the length in the fourth byte, otherwise in its low six bits
                byte[] data;
                byte formatByte = bytes[0];
                // Example: 80 12 F1 02 AA BB CS has length 2 at index 3 and must be 4 + 2 + 1 = 7
                // bytes long, giving data AA BB. With fewer than four bytes the length counts as
                // 0, so a 5-byte total is required and such a short reply always fails.
                if (formatByte == (byte) 0x80) {
                    int length = bytes.length > 3 ? bytes[3] & 0xFF : 0;
                    if (bytes.length != (4 + length) + 1) {
                        callback.onError(new Exception("Invalid data length"));
                        return;
                    }
                    data = Arrays.copyOfRange(bytes, 4, bytes.length - 1);
                } else {
                    // The mask keeps 0 to 63. Example: 82 12 F1 AA BB CS gives length 2, so 3 + 2
                    // + 1 = 6 bytes are required and data is AA BB.
                    byte length = (byte)(formatByte & 0x3F);
                    if (bytes.length != (3 + length) + 1) {
                        callback.onError(new Exception("Invalid data length"));
                        return;
                    }
                    data = Arrays.copyOfRange(bytes, 3, bytes.length - 1);
                }

                // The last byte is the sum of all preceding bytes
                byte[] dataSlice = Arrays.copyOfRange(bytes, 0, bytes.length - 1);
                // Example: for 82 12 F1 AA BB the sum is 746, which wraps to 0xEA, so the final
                // byte must be EA.
                byte checksum = bytes[bytes.length - 1];
                byte calculatedChecksum = sumBytes(dataSlice);
                if (checksum != calculatedChecksum) {
                    Logger.error("Invalid checksum %02X != %02X", checksum, calculatedChecksum);
                    callback.onError(new Exception("Invalid checksum"));
                    return;
                }

                // The data excludes the header bytes and the checksum.
                DiagResponse diagResponse = new DiagResponse(data);
                callback.onResponse(diagResponse);
            }
        });
    }

    /**
     * Adds in byte arithmetic, because the compound += narrows after each step, so the total wraps
     * modulo 256.
     */
    private byte sumBytes(byte[] bytes) {
        byte result = 0;
        for (int i = 0; i < bytes.length; i++) {
            result += bytes[i];
        }
        return result;
    }

    /**
     * Entry point for diagnostic requests. A protocol mismatch triggers configureProtocol and, on
     * success, a recursive call that now passes the check. CAN providers then go through
     * dispatchRequest and all others through the checksummed path.
     */
    public void sendWithProtocol(final Request request, final MessageCallback callback) {
        if (request.getProtocol() != currentProtocol) {
            configureProtocol(request.getProtocol(), new ProtocolCallback() {
                @Override
                public void onSuccess() {
                    sendWithProtocol(request, callback);
                }

                @Override
                public void onFailure(Exception e) {
                    // The setup error itself is dropped; callers only see this generic message.
                    callback.onError(new Exception("Adapter could not be configured."));
                }
            });

            return;
        }

        if (protocol instanceof CanProtocol) {
            dispatchRequest(request, callback);
        } else {
            sendAndParseResponse(request, callback);
        }
    }

    /**
     * Only the first frame is sent. When no response is expected, the ' 0' suffix is added and the
     * reply text is ignored, with null passed to onResponse.
     */
    private void sendSingleMessage(final Request request, final MessageCallback callback) {
        String messageString = request.getFrames().get(0).toString();
        if (request.expectsNoResponse()) {
            messageString += " 0";
        }

        send(messageString, new RawResponseCallback() {
            @Override
            public void onResponse(String message) {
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

            @Override
            public void onError(Exception error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Integer mean in milliseconds, truncated, or 0 when no frames were timed. Example: 10 and 15
     * give 12.
     */
    private long calculateAverageResponseTime() {
        if (responseTimes.size() == 0) {
            return 0;
        }

        long result = 0;
        for (long r : responseTimes) {
            result += r;
        }

        result = result / responseTimes.size();

        return result;
    }

    /**
     * Sends frame 0 with the ' 1' suffix and then continues with the remaining frames whatever
     * that reply says; the reply is not checked for errors.
     */
    private void sendWithTiming(final Request request, final MessageCallback callback) {
        responseTimes.clear();

        Frame firstFrame = request.getFrames().get(0);
        send(firstFrame.toString() + " 1", new RawResponseCallback() {
            @Override
            public void onResponse(String message) {
                resetAndSend(request, callback);
            }

            @Override
            public void onError(Exception error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Advances commandIndex and sends that frame. Non-final frames get ' 0' and are timed; the
     * final frame is sent bare and untimed, and its reply becomes the AckResponse with the average
     * attached. Example with four frames: frame 0 goes via sendWithTiming, frames 1 and 2 are
     * timed, and frame 3 is parsed with the average of two times.
     */
    private void sendMessageFrame(final Request request, final MessageCallback callback) {
        commandIndex++;
        Frame frame = request.getFrames().get(commandIndex);
        String messageString;

        lastSendTime = -1;
        if (commandIndex == request.getFrames().size() - 1) {
            messageString = frame.toString();
        } else {
            lastSendTime = System.currentTimeMillis();
            messageString = frame.toString() + " 0";
        }

        send(messageString, new RawResponseCallback() {
            @Override
            public void onResponse(String message) {
                // Only timed frames contribute, since lastSendTime is -1 for the final frame.
                if (lastSendTime > -1) {
                    long diff = System.currentTimeMillis() - lastSendTime;
                    responseTimes.add(diff);
                }

                if (commandIndex == request.getFrames().size() - 1) {
                    AtResponse response = new AtResponse(message);
                    if (response.isError()) {
                        callback.onError(new Exception("Received error string"));
                        return;
                    }

                    try {
                        AckResponse responseObject = AckResponse.parse(message);
                        responseObject.averageResponseTime = calculateAverageResponseTime();
                        callback.onResponse(responseObject);
                    } catch (ResponseMessageException e) {
                        callback.onError(e);
                    }
                    return;
                }

                // Each reply sends the next frame, so the frames are chained through nested
                // callbacks.
                sendMessageFrame(request, callback);
            }

            @Override
            public void onError(Exception error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Frame 0 already went out in sendWithTiming, so starting from 0 makes sendMessageFrame begin
     * at frame 1.
     */
    private void resetAndSend(Request request, final MessageCallback callback) {
        commandIndex = 0;
        sendMessageFrame(request, callback);
    }

    /**
     * onFailure is an alias that forwards to onConnectFailed.
     */
    public interface ConnectionCallback {
        void onDevicesFound(ArrayList<Object> devices);
        void onConnected();
        void onConnectionLost();
        void onConnectFailed(Exception error);
        void onError(Exception error);

        default void onFailure(Exception error) {
            onConnectFailed(error);
        }
    }

    public interface RawResponseCallback {
        void onResponse(String response);
        void onError(Exception error);
    }

    // Implementors override one method of each pair; the other one forwards to it
    public interface MessageCallback {
        /**
         * If an implementor overrides neither method of a pair, the two defaults call each other
         * without end and fail with a StackOverflowError.
         */
        default void onResponse(AckResponse response) {
            onSuccess(response);
        }

        default void onSuccess(AckResponse response) {
            onResponse(response);
        }

        default void onError(Exception error) {
            onFailure(error);
        }

        default void onFailure(Exception error) {
            onError(error);
        }
    }

    /**
     * onSuccess must be implemented. onFailure and onError forward to each other, so one of them
     * must be overridden as well.
     */
    public interface ProtocolCallback {
        void onSuccess();

        default void onFailure(Exception error) {
            onError(error);
        }

        default void onError(Exception error) {
            onFailure(error);
        }
    }
}

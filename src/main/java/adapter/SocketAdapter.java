/*
 * Connects to a network adapter over TCP and exchanges framed diagnostic requests with it. connect
 * checks that WiFi is on and opens the socket on a background task. It then wraps the socket's
 * streams and sends two configuration requests in sequence before reporting success.
 * sendWithProtocol prefixes each request with a short header carrying the payload length and the
 * target and source addresses, then hands the bytes to an EchoSendTask that writes them and reads
 * the reply. A send that fails the echo check is retried once with echo checking off, and that
 * setting stays off for later sends.
 */
package adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.wifi.WifiManager;

import protocols.ProtocolProvider;
import protocol.AckResponse;
import protocol.DiagResponse;
import protocol.Request;
import command.Completion;
import initialization.InitParams;
import io.raldelor.bimmerlink.communication.adapter.exceptions.ConnectionException;
import io.raldelor.bimmerlink.communication.adapter.exceptions.MHDAdapterInvalidEchoException;
import logging.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class SocketAdapter extends Adapter {

    public interface ResponseListener {
        void onResponse(DiagResponse response);
        void onError(Exception err);
    }

    private Socket socket;

    private DataOutputStream outputStream;
    private DataInputStream inputStream;

    private ConnectionCallback connectionCallback;
    private MessageCallback messageCallback;

    private SocketConnectTask connectTask;
    /**
     * Only the latest tasks are held, so closeStreams can cancel just those.
     */
    private EchoSendTask sendTask;

    /**
     * Shared by all sends; sendRaw replaces it, so a reply from an earlier task is delivered to
     * the listener of the latest send.
     */
    private ResponseListener responseListener;

    /**
     * Starts true; sendWithProtocol clears it after the first echo failure and never sets it back.
     */
    private Boolean echoEnabled = true;

    public SocketAdapter(Context context) {
        super(context);
    }

    /**
     * Cancels pending tasks before closing the streams and the socket; close errors are ignored so
     * each resource still gets a close attempt.
     */
    private void closeStreams() {
        if (sendTask != null) {
            sendTask.cancel(true);
        }

        if (connectTask != null) {
            connectTask.cancel(true);
        }

        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException ignored) {
            }
        }

        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException ignored) {
            }
        }

        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void sendRaw(byte[] data, Boolean skipResponse, Boolean echo, ResponseListener cb) {
        responseListener = cb;
        sendTask = new EchoSendTask(data, skipResponse, echo, outputStream, inputStream, new EchoSendTask.SendCallback() {
            @Override
            public void onResponse(DiagResponse response) {
                responseListener.onResponse(response);
            }

            @Override
            public void onError(Exception err) {
                responseListener.onError(err);
            }
        });
        sendTask.execute();
    }

    /**
     * Called from the connect task's callback. Stream failures and configuration failures go to
     * onFailure, and onConnected fires only after both reset requests are answered.
     */
    public void onSocketConnected(Socket connected) {
        socket = connected;

        try {
            outputStream = new DataOutputStream(socket.getOutputStream());
            inputStream = new DataInputStream(socket.getInputStream());
        } catch (IOException e) {
            connectionCallback.onFailure(e);
            return;
        }

        resetProtocol(new ProtocolCallback() {
            @Override
            public void onError(Exception err) {
                connectionCallback.onFailure(err);
            }

            @Override
            public void onSuccess() {
                connectionCallback.onConnected();
            }
        });
    }

    @Override
    protected void resetProtocol(final ProtocolCallback callback) {
        // Sends two requests to target 0xF1, the second only after the first is answered; either
        // failure is reported with the same message.
        byte[] payload = new byte[]{(byte) 0xFD, (byte) 0xFD};
        Request request = new Request((byte) 0xF1, payload, false);

        sendWithProtocol(request, new MessageCallback() {
            @Override
            public void onError(Exception err) {
                callback.onError(new Exception("Adapter could not be configured."));
            }

            @Override
            public void onResponse(AckResponse response) {
                byte[] payload = new byte[]{0x00, 0x00};
                Request request = new Request((byte) 0xF1, payload, false);

                sendWithProtocol(request, new MessageCallback() {
                    @Override
                    public void onError(Exception err) {
                        callback.onError(new Exception("Adapter could not be configured."));
                    }

                    @Override
                    public void onResponse(AckResponse response) {
                        callback.onSuccess();
                    }
                });
            }
        });
    }

    @Override
    public void connect(BluetoothDevice device, ProtocolProvider protocol, ConnectionCallback callback) {
        connectionCallback = callback;
        this.protocol = protocol;

        final WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // This path reports through onError, while socket and configuration failures use
        // onFailure.
        if (!wifi.isWifiEnabled()) {
            Logger.d("WiFi disabled");
            connectionCallback.onError(new ConnectionException(ConnectionException.Type.WIFI_DISABLED));
            return;
        }

        connectTask = new SocketConnectTask(context, new SocketConnectTask.SocketConnectCallback() {
            @Override
            public void onError(Exception err) {
                connectionCallback.onFailure(new ConnectionException(ConnectionException.Type.WIFI_CONNECTION_ERROR, err.getMessage()));
            }

            @Override
            public void onConnected(Socket socket) {
                onSocketConnected(socket);
            }
        });
        connectTask.execute();
    }

    @Override
    public void disconnect() {
        closeStreams();
    }

    @Override
    public boolean isConnected() {
        return socket != null && !socket.isClosed() && socket.isConnected();
    }

    @Override
    public boolean isFramed() {
        return true;
    }

    @Override
    public void sendAndValidate(InitParams params, Completion callback) {
        // Reports success without sending anything.
        callback.onSuccess();
    }

    @Override
    public void send(String command, RawResponseCallback callback) {

    }

    @Override
    public void sendWithProtocol(final Request request, final MessageCallback callback) {
        messageCallback = callback;
        byte header1;
        byte header2;
        byte[] header;

        // Calculate header based on payload length
        if (request.getData().length > 0x3F) {
            header1 = (byte) 0x80;
            header2 = (byte) request.getData().length;
            header = new byte[]{header1, request.getTarget(), (byte) 0xF1, header2};
        } else {
            header1 = (byte) request.getData().length;
            header = new byte[]{(byte) (header1 | (byte) 0x80), request.getTarget(), (byte) 0xF1};
        }

        // Build framed message from header and request payload
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        try {
            bs.write(header);
            bs.write(request.getData());
        } catch (IOException e) {
            messageCallback.onError(new Exception("Message could not be assembled."));
        }

        sendRaw(bs.toByteArray(), request.expectsNoResponse(), echoEnabled, new ResponseListener() {
            @Override
            public void onResponse(DiagResponse diagResponse) {
                messageCallback.onResponse(diagResponse);
            }

            @Override
            public void onError(Exception err) {
                // Only the first echo failure triggers a retry; echoEnabled is false by then, so a
                // second failure goes to the caller.
                if (err instanceof MHDAdapterInvalidEchoException && echoEnabled) {
                    // Retry without echo check
                    echoEnabled = false;
                    sendWithProtocol(request, callback);
                } else {
                    callback.onError(err);
                }
            }
        });
    }
}

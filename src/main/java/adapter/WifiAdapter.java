/*
 * Adapter over a TCP connection. connectWifi checks that WiFi is on and starts a TcpClient on its
 * own thread, with a MessageDispatcher listener turning received text into replies. As in the
 * Bluetooth adapter, each send stores its callback and appends a carriage return, and chunks are
 * buffered until the '>' prompt ends a reply. After the socket connects, the protocol reset
 * commands run before the caller is told the connection is up.
 */
package adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.wifi.WifiManager;

import protocols.ProtocolProvider;
import parsing.AdapterUtils;
import parsing.AtResponse;
import io.raldelor.bimmerlink.communication.adapter.exceptions.AdapterException;
import io.raldelor.bimmerlink.communication.adapter.exceptions.ConnectionException;
import logging.Logger;

public class WifiAdapter extends Adapter {
    /**
     * Null until connectWifi starts a reader, and null again after disconnect; isConnected treats
     * null as not connected.
     */
    public TcpClient connectionThread;

    public StringBuilder responseBuffer = new StringBuilder();
    /**
     * Callback of the latest send; a newer send replaces it, so only one command can await a
     * reply.
     */
    public WifiAdapter.RawResponseCallback responseCallback;
    public WifiAdapter.ConnectionCallback connectionCallback;

    public WifiAdapter(Context context) {
        super(context);
    }

    @Override
    public void send(String message, final RawResponseCallback callback) {
        // Fails through the callback rather than by throwing when there is no open connection.
        if (!(this.isConnected())) {
            callback.onError(new AdapterException("Not connected"));
            return;
        }

        Logger.debug("Sending: %s", message);
        this.responseCallback = callback;

        message += "\r";
        connectionThread.send(message);
    }

    public void connectWifi(ConnectionCallback callback, ProtocolProvider protocol) {
        connectionCallback = callback;
        this.protocol = protocol;

        // WiFi being off is reported through onError, not onConnectFailed.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()) {
            Logger.debug("WiFi disabled");
            connectionCallback.onError(new ConnectionException(ConnectionException.Type.WIFI_DISABLED));
            return;
        }

        // Forgets any earlier protocol, so the first request after connecting reconfigures.
        setCurrentProtocol((byte)-1);
        startReader();
    }

    @Override
    public void connect(BluetoothDevice device, ProtocolProvider protocol, ConnectionCallback callback) {
        // The device argument is ignored; only the callback and the provider are used.
        connectWifi(callback, protocol);
    }

    @Override
    public void disconnect() {
        // Without a client there is nothing to close, so a repeated call returns at once.
        if (connectionThread == null) {
            return;
        }

        connectionThread.close();

        connectionThread = null;
    }

    @Override
    public boolean isConnected() {
        if (connectionThread == null) {
            return false;
        }

        return connectionThread.isConnected();
    }

    private void startReader() {
        MessageDispatcher messageDispatcher = new MessageDispatcher(new MessageDispatcher.ConnectionListener() {
            @Override public void onConnected() {
                // A connection is reported only after the reset commands succeed; a reset failure
                // becomes a failed connection.
                resetProtocol(new ProtocolCallback() {
                    @Override public void onSuccess() {
                        connectionCallback.onConnected();
                    }

                    @Override public void onFailure(Exception e) {
                        connectionCallback.onConnectFailed(e);
                    }
                });
            }

            @Override public void onDisconnected() {
                connectionCallback.onError(null);
            }

            // Chunks are buffered until the last character is the '>' prompt; then the cleaned
            // reply goes to the latest send's callback and the buffer is emptied.
            @Override public void onMessage(String message) {
                responseBuffer.append(message);
                if (responseBuffer.charAt(responseBuffer.length() - 1) == '>') {
                    String response = new AtResponse(responseBuffer.toString()).getCleanedText();
                    Logger.debug("Received: %s", response);

                    if (AdapterUtils.isErrorResponse(response)) {
                        responseCallback.onError(new Exception("Received adapter error response"));
                    } else {
                        responseCallback.onResponse(response);
                    }

                    responseBuffer.setLength(0);
                }
            }

            @Override public void onConnectFailed() {
                // Socket failures are wrapped in a WiFi connection error, so handlers get a typed
                // exception.
                connectionCallback.onConnectFailed(new ConnectionException(ConnectionException.Type.WIFI_CONNECTION_ERROR));
            }

            @Override public void onConnectionLost() {
                connectionCallback.onConnectionLost();
            }
        });

        // Each call creates a new client and thread; its events come back through the listener
        // above.
        connectionThread = new TcpClient(context, messageDispatcher);
        new Thread(connectionThread).start();
    }
}

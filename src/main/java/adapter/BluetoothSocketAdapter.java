/*
 * Adapter over a classic Bluetooth serial link. connect picks a paired device, the
 * BluetoothTransport writes commands, and a MessageDispatcher listener turns incoming chunks into
 * replies. Each send stores its callback in responseCallback, and incoming text accumulates in
 * responseBuffer until it ends with the '>' prompt; only then is the whole reply cleaned and
 * delivered to that callback. On connection the protocol reset commands run first, so the caller
 * is told of the connection only after the reset.
 */
package adapter;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import parsing.AdapterUtils;
import parsing.AtResponse;
import protocols.ProtocolProvider;
import io.raldelor.bimmerlink.communication.adapter.exceptions.AdapterException;
import io.raldelor.bimmerlink.communication.adapter.exceptions.ConnectionException;
import io.raldelor.bimmerlink.exceptions.BluetoothInterfaceException;
import logging.Logger;

import java.util.ArrayList;
import java.util.Set;

public class BluetoothSocketAdapter extends Adapter {
    public BluetoothTransport transport;

    /**
     * Collects reply chunks between prompts; emptied after each complete reply.
     */
    public StringBuilder responseBuffer = new StringBuilder();
    /**
     * Callback of the most recent send, the only one that receives replies.
     */
    public RawResponseCallback responseCallback;
    /**
     * Set by connect and used for every later transport event.
     */
    public ConnectionCallback connectionCallback;

    public BluetoothSocketAdapter(Context context) {
        super(context);
        transport = new BluetoothTransport(context, new MessageDispatcher(new MessageDispatcher.ConnectionListener() {
            @Override
            public void onConnected() {
                // The connection is reported only when the reset commands succeed; a reset failure
                // is reported as a failed connection.
                resetProtocol(new ProtocolCallback() {
                    @Override public void onSuccess() {
                        connectionCallback.onConnected();
                    }

                    @Override public void onFailure(Exception e) {
                        connectionCallback.onConnectFailed(e);
                    }
                });
            }

            @Override
            public void onDisconnected() {
                // Passes null as the error, so handlers must accept a null exception.
                connectionCallback.onError(null);
            }

            @Override
            public void onMessage(String message) {
                // Replies can arrive in several chunks, and nothing is delivered until the
                // buffer's last character is the '>' prompt.
                responseBuffer.append(message);
                if (responseBuffer.charAt(responseBuffer.length() - 1) == '>') {
                    String response = new AtResponse(responseBuffer.toString()).getCleanedText();
                    Logger.debug("Received: %s", response);

                    // Error text goes to onError instead of onResponse, and the buffer is cleared
                    // in both cases.
                    if (AdapterUtils.isErrorResponse(response)) {
                        responseCallback.onError(new Exception("Received adapter error response"));
                    } else {
                        responseCallback.onResponse(response);
                    }

                    responseBuffer.setLength(0);
                }
            }

            @Override
            public void onConnectFailed() {
                // No exception is given here, so handlers see a null error.
                connectionCallback.onConnectFailed(null);
            }

            @Override
            public void onConnectionLost() {
                connectionCallback.onConnectionLost();
            }
        }));
    }

    @Override
    public void send(String message, RawResponseCallback callback) {
        // Fails through the callback rather than by throwing when the transport is not connected.
        if (!isConnected()) {
            callback.onError(new AdapterException("Not connected"));
            return;
        }

        Logger.debug("Sending: %s", message);
        // Replacing the callback means an earlier send that is still unanswered will never be
        // called back, so callers must wait for each reply.
        responseCallback = callback;

        // The carriage return ends the command on the link.
        message += "\r";
        transport.write(message.getBytes());
    }

    protected Boolean isSupportedDeviceName(String deviceName) {
        return getSupportedDeviceNames().contains(deviceName);
    }

    /**
     * Case-insensitive substring match on the device name; a device without a name is never
     * treated as one.
     */
    protected Boolean isIosDevice(BluetoothDevice device) {
        String deviceName = device.getName();
        return deviceName != null && deviceName.toLowerCase().contains("ios");
    }

    /**
     * Names are compared exactly and case-sensitively through ArrayList.contains. A fresh list is
     * built on each call, and subclasses can override the method to change the list.
     */
    protected ArrayList getSupportedDeviceNames() {
        ArrayList supportedDeviceNames = new ArrayList();
        supportedDeviceNames.add("Android-Vlink");
        supportedDeviceNames.add("V-LINK");
        supportedDeviceNames.add("VEEPEAK");
        supportedDeviceNames.add("OBDII");
        return supportedDeviceNames;
    }

    @Override
    public void connect(BluetoothDevice device, ProtocolProvider protocol, ConnectionCallback callback) {
        connectionCallback = callback;
        this.protocol = protocol;

        // Bluetooth availability and enabled state are checked first, even when a device is passed
        // in.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Logger.debug("Connection error (Bluetooth not available)");
            callback.onConnectFailed(new ConnectionException(ConnectionException.Type.BL_NOT_AVAILABLE));
            return;
        }

        if (!bluetoothAdapter.isEnabled()) {
            Logger.debug("Connection error (Bluetooth disabled)");
            callback.onConnectFailed(new ConnectionException(ConnectionException.Type.BL_DISABLED));
            return;
        }

        // A device passed in is connected to directly, skipping the permission check and the name
        // filter, unless its name marks it as an iOS device.
        if (device != null) {
            if (isIosDevice(device)) {
                callback.onConnectFailed(new ConnectionException(ConnectionException.Type.BL_PAIRED_IOS_DEVICE_FOUND));
                return;
            }
            connectDevice(device);
            return;
        }

        // On Android 12 (API level S) and later, both connect and scan permissions must be granted
        // before the paired list is read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this.context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED
            ) {
                callback.onConnectFailed(new BluetoothInterfaceException("Bluetooth permission missing", BluetoothInterfaceException.MISSING_PERMISSION));
                return;
            }
        }

        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        ArrayList<Object> supportedDevices = new ArrayList<>();
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice pairedDevice : pairedDevices) {
                String deviceName = pairedDevice.getName();
                // Devices whose name cannot be read are skipped.
                if (deviceName == null) {
                    continue;
                }

                Logger.debug("Found device with name: %s", deviceName);

                if (isSupportedDeviceName(deviceName)) {
                    Logger.debug("Found supported device with name: %s", deviceName);
                    supportedDevices.add(pairedDevice);
                }
            }
        }

        // Zero matches fail and exactly one match connects directly. Several matches are handed to
        // onDevicesFound so the caller can choose one.
        if (supportedDevices.isEmpty()) {
            Logger.debug("Connection error (no paired supported devices found)");
            callback.onConnectFailed(new ConnectionException(ConnectionException.Type.BL_NO_PAIRED_SUPPORTED_DEVICES_FOUND));
            return;
        } else if (supportedDevices.size() == 1) {
            BluetoothDevice supportedDevice = (BluetoothDevice)supportedDevices.get(0);
            if (isIosDevice(supportedDevice)) {
                callback.onConnectFailed(new ConnectionException(ConnectionException.Type.BL_PAIRED_IOS_DEVICE_FOUND));
                return;
            }
            Logger.debug("Connecting to device with name: %s", supportedDevice);
            connectDevice(supportedDevice);
        } else {
            callback.onDevicesFound(supportedDevices);
        }
    }

    protected void connectDevice(BluetoothDevice device) {
        transport.connect(device);
    }

    @Override
    public void disconnect() {
        transport.stop();
    }

    @Override
    public boolean isConnected() {
        // Connected means the transport reports STATE_CONNECTED; no command is exchanged to check.
        return transport.getState() == BluetoothTransport.STATE_CONNECTED;
    }
}

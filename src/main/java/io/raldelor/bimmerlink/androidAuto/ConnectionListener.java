/*
 * Adapter callbacks for one connection attempt. They carry the provider, protocol name and device
 * so that ConnectErrorCallback can retry with another protocol. A successful connect starts
 * interface detection unless the session was cancelled in the meantime. Connection loss, errors
 * and most connect failures go to ConnectionSession.handleConnectionFailure, which disconnects and
 * shows a retry alert.
 */
package io.raldelor.bimmerlink.androidAuto;

import android.bluetooth.BluetoothDevice;
import android.os.Build;

import io.raldelor.bimmerlink.App;
import io.raldelor.bimmerlink.R;
import io.raldelor.bimmerlink.exceptions.BluetoothInterfaceException;

import protocols.ProtocolProvider;
import adapter.Adapter;
import ecu.InterfaceDetector;
import util.ExceptionFormatter;
import logging.Logger;

import java.util.ArrayList;

class ConnectionListener implements Adapter.ConnectionCallback {
    final ProtocolProvider provider;
    final ConnectionSession connectionSession;
    final String protocolName;
    final BluetoothDevice device;

    ConnectionListener(ConnectionSession connectionSession, ProtocolProvider provider, String protocolName, BluetoothDevice device) {
        this.connectionSession = connectionSession;
        this.provider = provider;
        this.protocolName = protocolName;
        this.device = device;
    }

    @Override
    public void onConnected() {
        if(connectionSession.cancelled) {
            Logger.debug("AA: Connect was cancelled ...");
            connectionSession.showStatus(R.string.note, R.string.connection_terminated_message, ConnectionState.disconnected);
            return;
        }

        // A new detector is made for each connect and bound to whatever adapter the app holds at
        // that moment.
        new InterfaceDetector(App.getInstance().getAdapter())
                .detect(new ConnectErrorCallback(this));
    }

    @Override
    public void onConnectionLost() {
        // Loss carries no exception, so null is logged, under the same label that onError uses.
        connectionSession.handleConnectionFailure(null, "onError");
    }

    @Override
    public void onError(Exception e) {
        connectionSession.handleConnectionFailure(e, "onError");
    }

    @Override
    public void onDevicesFound(ArrayList bluetoothDevices) {
    }

    @Override
    public void onConnectFailed(Exception e) {
        Logger.error("AA: onConnectionError: %s", ExceptionFormatter.format(e));

        // Missing-permission failures return without the failure alert or any status change. For
        // BluetoothInterfaceException this holds only on API level 31 (S) and above, and for
        // DCANUSBInterfaceException on any level. Bluetooth permission failures on older levels
        // fall through to the failure handling.
        if(e instanceof BluetoothInterfaceException) {
            final int errorCode = ((BluetoothInterfaceException) e).getErrorCode();
            if((errorCode == BluetoothInterfaceException.MISSING_PERMISSION) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                return;
            }
        }
        else if(e instanceof io.raldelor.bimmerlink.communication.adapter.exceptions.DCANUSBInterfaceException) {
            final int errorCode = ((io.raldelor.bimmerlink.communication.adapter.exceptions.DCANUSBInterfaceException) e).getErrorCode();
            if((errorCode == io.raldelor.bimmerlink.communication.adapter.exceptions.DCANUSBInterfaceException.MISSING_PERMISSION)) {
                return;
            }
        }

        connectionSession.handleConnectionFailure(e, "Connect onConnectionError");
    }
}

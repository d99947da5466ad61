/*
 * Receives the result of the interface detection that ConnectionListener.onConnected starts, and
 * decides whether the connection goes on. On a detection error it shows a disconnected status. If
 * CAN was tried under the automatic protocol setting, it then retries the same device with K-line;
 * otherwise it reports failure. On success it rejects levels the current adapter cannot serve,
 * then builds the vehicle interface and starts the VIN read.
 */
package io.raldelor.bimmerlink.androidAuto;

import io.raldelor.bimmerlink.App;
import io.raldelor.bimmerlink.R;

import protocols.CanProtocol;
import protocols.KlineProtocol;
import adapter.SocketAdapter;
import adapter.UsbAdapter;
import ecu.InterfaceDetector;
import util.ExceptionFormatter;
import logging.Logger;

class ConnectErrorCallback implements InterfaceDetector.DetectionCallback {
    final ConnectionListener connectionListener;
    ConnectErrorCallback(ConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    @Override
    public void onError(Exception error) {
        Logger.error("AA: Error connecting: %s", ExceptionFormatter.format(error));
        connectionListener.connectionSession.showStatus(R.string.error, R.string.connection_error_message, ConnectionState.disconnected);

        // The fallback happens once: the retry carries a KlineProtocol, so a second detection
        // error fails this check and goes to the failure alert.
        if((connectionListener.provider instanceof CanProtocol) && connectionListener.protocolName.equals("automatic")) {
            connectionListener.connectionSession.tryProtocol(connectionListener.device, new KlineProtocol(), connectionListener.protocolName);
            return;
        }

        connectionListener.connectionSession.handleConnectionFailure(error, "Error determining main series ");
    }

    @Override
    public void onDetected(int adapterLevel) {
        // A pause sets cancelled, so detection results that arrive afterwards are dropped without
        // touching the screen.
        if(connectionListener.connectionSession.cancelled) {
            return;
        }

        // Level 0 ends the attempt with the failure alert; other levels go on to the adapter
        // checks below.
        if(adapterLevel == 0) {
            connectionListener.connectionSession.handleConnectionFailure(null, "BMW Main Series unknown");
            return;
        } else if(adapterLevel == 3 || adapterLevel == 2 || adapterLevel == 4) {
            // these main series cannot be used with these adapter types
            if(App.getInstance().getAdapter() instanceof UsbAdapter|| App.getInstance().getAdapter() instanceof SocketAdapter) {
                connectionListener.connectionSession.handleConnectionFailure(null, "Adapter is not supported");
                return;
            }
        }

        // K-line also needs an adapter that reports framed communication, whatever level was
        // detected.
        if(connectionListener.provider instanceof KlineProtocol && !App.getInstance().getAdapter().isFramed()) {
            connectionListener.connectionSession.handleConnectionFailure(null, "Adapter is not supported");
            return;
        }

        connectionListener.connectionSession.createInterface(adapterLevel);
        connectionListener.connectionSession.readVin();
    }
}

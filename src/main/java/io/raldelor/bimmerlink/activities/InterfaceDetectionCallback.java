/*
 * Acts on the adapter level found after a connection. Unusable combinations end in an error
 * dialog; otherwise the vehicle interface is built and the ECU chain starts with readVin. If
 * detection fails on an "automatic" CAN attempt, it is retried once with K-line.
 */
package io.raldelor.bimmerlink.activities;

import protocols.CanProtocol;
import protocols.KlineProtocol;

import io.raldelor.bimmerlink.App;
import io.raldelor.bimmerlink.R;

import ecu.InterfaceDetector;

import adapter.SocketAdapter;
import adapter.UsbAdapter;

class InterfaceDetectionCallback implements InterfaceDetector.DetectionCallback {
    final ConnectionCallback connectionCallback;

    InterfaceDetectionCallback(ConnectionCallback parent) {
        connectionCallback = parent;
    }

    @Override
    public void onDetected(int adapterLevel) {
        if (connectionCallback.activity.userCancelled) {
            return;
        }

        // Level 0 means no car answered.
        if (adapterLevel == 0) {
            connectionCallback.activity.showError(connectionCallback.activity.getString(R.string.car_connection_error_message), false, false);
        } else if (
                (adapterLevel == 3 || adapterLevel == 2 || adapterLevel == 4) && (App.getInstance().getAdapter() instanceof UsbAdapter || App.getInstance().getAdapter() instanceof SocketAdapter)) {
            connectionCallback.activity.showError(connectionCallback.activity.getString(R.string.adapter_not_supported_error_message), false, true);
        } else {
            // K-line is only accepted on a framed adapter.
            if (connectionCallback.protocol instanceof KlineProtocol && !App.getInstance().getAdapter().isFramed()) {
                connectionCallback.activity.showError(connectionCallback.activity.getString(R.string.adapter_not_supported_error_message), false, true);
                return;
            }

            connectionCallback.activity.createInterface(adapterLevel);
            connectionCallback.activity.readVin();
        }
    }

    @Override
    public void onError(Exception ex) {
        // The K-line retry keeps the "automatic" name, but its protocol is not CAN, so a second
        // failure shows the error instead of retrying again.
        if (connectionCallback.protocol instanceof CanProtocol && connectionCallback.protocolName.equals("automatic")) {
            connectionCallback.activity.tryProtocol(connectionCallback.device, new KlineProtocol(), connectionCallback.protocolName);
        } else {
            connectionCallback.activity.showError(connectionCallback.activity.getString(R.string.car_connection_error_message), false, false);
        }
    }
}

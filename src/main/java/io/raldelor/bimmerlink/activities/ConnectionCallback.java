/*
 * Turns one connection attempt's adapter events into actions on ConnectActivity. It keeps the
 * protocol, its preference name and the device so that InterfaceDetectionCallback can retry with
 * K-line. A successful connection starts interface detection. Found devices are offered in a
 * choice dialog. Failures lead to a permission request, a quiet return to selection, or an error
 * dialog whose Retry restarts connectAdapter.
 */
package io.raldelor.bimmerlink.activities;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import io.raldelor.bimmerlink.App;
import io.raldelor.bimmerlink.R;
import io.raldelor.bimmerlink.communication.adapter.exceptions.ConnectionException;
import io.raldelor.bimmerlink.communication.adapter.exceptions.DCANUSBInterfaceException;
import io.raldelor.bimmerlink.exceptions.BluetoothInterfaceException;
import io.raldelor.bimmerlink.exceptions.ErrorRecovery.RecoveryAction;

import protocols.ProtocolProvider;

import ecu.InterfaceDetector;

import adapter.Adapter;

import dialogs.StyledDialogBuilder;

import java.util.ArrayList;

import util.ExceptionFormatter;

import logging.Logger;

class ConnectionCallback implements Adapter.ConnectionCallback {
    final ConnectActivity activity;
    final ProtocolProvider protocol;
    final String protocolName;
    final BluetoothDevice device;

    ConnectionCallback(ConnectActivity parent, ProtocolProvider protocolProvider, String protocolName, BluetoothDevice selectedDevice) {
        this.activity = parent;
        this.protocol = protocolProvider;
        this.protocolName = protocolName;
        this.device = selectedDevice;
    }

    /**
     * Both reconnect helpers ignore the context and restart through connectAdapter(null), so the
     * preferences are read again and no device is kept.
     */
    private void reconnectAfterError(Context context) {
        this.activity.connectAdapter(null);
    }

    private void reconnectAfterRetry(Context context) {
        this.activity.connectAdapter(null);
    }

    private static void ignoreDialogClick(DialogInterface dialog, int which) {
    }

    /**
     * The checked position starts at 0 from setSingleChoiceItems and indexes devices, because
     * names were built in the same order.
     */
    private void onDeviceChosen(ArrayList devices, DialogInterface dialog, int which) {
        ListView listView = ((AlertDialog) dialog).getListView();
        BluetoothDevice device = (BluetoothDevice) devices.get(listView.getCheckedItemPosition());
        this.activity.connectAdapter(device);
    }

    private static void ignoreCancelClick(DialogInterface dialog, int which) {
    }

    @Override
    public void onError(Exception ex) {
        // Errors after the connection was set up. A ConnectionException gets a Retry action, and
        // anything else shows the terminated message.
        if (ex instanceof ConnectionException) {
            RecoveryAction action = new RecoveryAction(this.activity.getString(R.string.retry), context -> this.reconnectAfterRetry(context));
            this.activity.showConnectionError((ConnectionException) ex, action);
        } else {
            this.activity.showError(this.activity.getString(R.string.connection_terminated_message), false, false);
        }
    }

    @Override
    public void onConnected() {
        // Stops before detection once the user has cancelled.
        if (this.activity.userCancelled) {
            return;
        }
        InterfaceDetector detector = new InterfaceDetector(App.getInstance().getAdapter());
        detector.detect(new InterfaceDetectionCallback(this));
    }

    @Override
    public void onConnectionLost() {
        this.activity.showError(this.activity.getString(R.string.connection_terminated_message), false, false);
    }

    @Override
    public void onDevicesFound(ArrayList devices) {
        ArrayList names = new ArrayList();
        for (Object device : devices) {
            names.add(((BluetoothDevice) device).getName());
        }
        // Names keep the order of devices, so the checked index maps back to the same
        // BluetoothDevice.
        CharSequence[] items = (CharSequence[]) names.toArray(new CharSequence[names.size()]);
        AlertDialog.Builder builder = new StyledDialogBuilder(this.activity);
        builder.setTitle(R.string.bluetooth_device_selection).setSingleChoiceItems(
                items, 0, (dialogInterface, i) -> ignoreDialogClick(dialogInterface, i)).setPositiveButton(
                R.string.connect, (dialogInterface, i) -> this.onDeviceChosen(devices, dialogInterface, i
                )).setNegativeButton(R.string.cancel, (dialogInterface, i) -> ignoreCancelClick(dialogInterface, i));
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    public void onConnectFailed(Exception ex) {
        Logger.error("onConnectionError: %s", ExceptionFormatter.format(ex));

        // Both views are restored before any branch, so the cases with no dialog also return to
        // the selection view.
        this.activity.contentLayout.setVisibility(View.VISIBLE);
        this.activity.progressLayout.setVisibility(View.GONE);

        boolean missingPermissions = false;
        if (ex instanceof BluetoothInterfaceException) {
            BluetoothInterfaceException bluetoothEx = (BluetoothInterfaceException) ex;
            missingPermissions = bluetoothEx.getErrorCode() == BluetoothInterfaceException.MISSING_PERMISSION;
        }
        // Only a BluetoothInterfaceException with a missing permission triggers the runtime
        // request, and only on API 31 (S) and later. On older versions it falls through to the
        // dialog branches.
        if (missingPermissions && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            this.activity.requestBluetoothPermissions();
        } else if (ex instanceof DCANUSBInterfaceException && ((DCANUSBInterfaceException) ex).getErrorCode() == DCANUSBInterfaceException.MISSING_PERMISSION) {
            // no error dialog for this case
        } else {
            if (ex instanceof ConnectionException) {
                RecoveryAction action = new RecoveryAction(this.activity.getString(R.string.retry), context -> this.reconnectAfterError(context));
                this.activity.showConnectionError((ConnectionException) ex, action);
                return;
            }

            // A failure that is not a ConnectionException gets the generic message and an
            // open-manual button.
            this.activity.showError(this.activity.getString(R.string.connection_error_message), true, false);
        }
    }
}

package io.raldelor.bimmerlink.communication.adapter.exceptions;

import android.content.Intent;
import android.provider.Settings;

import io.raldelor.bimmerlink.exceptions.ErrorRecovery;
import io.raldelor.bimmerlink.exceptions.ErrorRecovery.RecoveryAction;

public class ConnectionException extends AdapterException {
    public enum Type {
        WIFI_DISABLED,
        WIFI_CONNECTION_ERROR,
        BL_NOT_AVAILABLE,
        BL_DISABLED,
        BL_PAIRED_IOS_DEVICE_FOUND,
        BL_NO_PAIRED_SUPPORTED_DEVICES_FOUND,
        USB_NO_DRIVERS_AVAILABLE,
        USB_OPEN_CONNECTION_FAILED
    }

    private final Type type;

    public ConnectionException(Type type) {
        this(type, type.name());
    }

    public ConnectionException(Type type, String message) {
        super(message);
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public ErrorRecovery getRecovery() {
        switch (type) {
            case WIFI_DISABLED:
                return new ErrorRecovery("WiFi disabled", "Enable WiFi and join the adapter's network.", false,
                        new RecoveryAction("WiFi settings", context -> context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS))));
            case WIFI_CONNECTION_ERROR:
                return new ErrorRecovery("Connection failed", "The adapter could not be reached over WiFi.", true, null);
            case BL_NOT_AVAILABLE:
                return new ErrorRecovery("Bluetooth not available", "This device has no Bluetooth.", false, null);
            case BL_DISABLED:
                return new ErrorRecovery("Bluetooth disabled", "Enable Bluetooth to connect to the adapter.", false,
                        new RecoveryAction("Bluetooth settings", context -> context.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS))));
            case BL_PAIRED_IOS_DEVICE_FOUND:
                return new ErrorRecovery("Unsupported adapter", "The paired adapter is an iOS (BLE) adapter; choose the BLE adapter type.", false, null);
            case BL_NO_PAIRED_SUPPORTED_DEVICES_FOUND:
                return new ErrorRecovery("No adapter paired", "Pair the adapter in the Bluetooth settings first.", false,
                        new RecoveryAction("Bluetooth settings", context -> context.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS))));
            case USB_NO_DRIVERS_AVAILABLE:
                return new ErrorRecovery("No USB adapter", "Connect the USB adapter and try again.", true, null);
            case USB_OPEN_CONNECTION_FAILED:
                return new ErrorRecovery("USB connection failed", "The USB adapter could not be opened.", true, null);
            default:
                return null;
        }
    }
}

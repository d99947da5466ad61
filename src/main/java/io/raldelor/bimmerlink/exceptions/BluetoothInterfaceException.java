package io.raldelor.bimmerlink.exceptions;

public class BluetoothInterfaceException extends Exception {
    public static final int MISSING_PERMISSION = 1;

    private final int errorCode;

    public BluetoothInterfaceException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}

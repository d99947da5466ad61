package io.raldelor.bimmerlink.exceptions;

public class BluetoothInterfaceException extends Exception {
    public static final int PERMISSION_MISSING = 1;
    public static final int MISSING_PERMISSION = PERMISSION_MISSING;
    public static final int ERROR_CODE = PERMISSION_MISSING;

    private final int errorCode;

    public BluetoothInterfaceException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getErrorType() {
        return errorCode;
    }
}

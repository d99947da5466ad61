package io.raldelor.bimmerlink.communication.adapter.exceptions;

public class DCANUSBInterfaceException extends AdapterException {
    public static final int MISSING_PERMISSION = 1;
    public static final int PORT_OPEN_FAILED = 2;
    public static final int CONFIGURATION_FAILED = 3;

    private final int errorCode;

    public DCANUSBInterfaceException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}

package io.raldelor.bimmerlink.exceptions;

public class ASDException extends Exception {
    public enum Reason {
        ASD_NOT_AVAILABLE,
        ASD_CONDITIONS_NOT_CORRECT
    }

    public ASDException(Reason reason) {
        super(reason.name());
    }
}

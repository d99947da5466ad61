package io.raldelor.bimmerlink.exceptions;

public class ExhaustFlapException extends Exception {
    public enum Reason {
        EXHAUST_FLAP_NOT_AVAILABLE,
        EXHAUST_FLAP_CONDITIONS_NOT_CORRECT
    }

    public ExhaustFlapException(Reason reason) {
        super(reason.name());
    }
}

package io.raldelor.bimmerlink.exceptions;

public class CommunicationException extends Exception {
    public enum Reason {
        NO_MESSAGE_DATA_RECEIVED,
        UNEXPECTED_SERVICE_IDENTIFIER
    }

    public CommunicationException(Reason reason) {
        super(reason.name());
    }
}

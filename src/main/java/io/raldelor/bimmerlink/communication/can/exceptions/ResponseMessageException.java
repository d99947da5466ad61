package io.raldelor.bimmerlink.communication.can.exceptions;

public class ResponseMessageException extends Exception {
    public ResponseMessageException(String message) {
        super(message);
    }
}

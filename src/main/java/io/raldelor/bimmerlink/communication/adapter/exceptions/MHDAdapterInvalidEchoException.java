package io.raldelor.bimmerlink.communication.adapter.exceptions;

public class MHDAdapterInvalidEchoException extends AdapterException {
    public MHDAdapterInvalidEchoException(String message) {
        super(message);
    }
}

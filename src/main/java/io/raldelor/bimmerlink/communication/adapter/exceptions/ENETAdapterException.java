package io.raldelor.bimmerlink.communication.adapter.exceptions;

public class ENETAdapterException extends AdapterException {
    public ENETAdapterException(String message) {
        super(message);
    }
}

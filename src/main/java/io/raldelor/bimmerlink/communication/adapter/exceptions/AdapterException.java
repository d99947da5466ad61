package io.raldelor.bimmerlink.communication.adapter.exceptions;

public class AdapterException extends Exception {
    public AdapterException(String message) {
        super(message);
    }
}

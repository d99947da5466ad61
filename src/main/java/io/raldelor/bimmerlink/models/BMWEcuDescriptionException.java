package io.raldelor.bimmerlink.models;

public class BMWEcuDescriptionException extends Exception {
    public BMWEcuDescriptionException(String message) {
        super(message);
    }
}

// Small stand-in replacement for the FastBle library (com.clj.fastble), written for this app.
package com.clj.fastble.exception;

/** A failed Bluetooth LE operation: a GATT status (or -1) and a description. */
public class BleException {

    private final int code;
    private final String description;

    public BleException(int code, String description) {
        this.code = code;
        this.description = description;
    }

    @Override
    public String toString() {
        return "BleException{code=" + code + ", description='" + description + "'}";
    }
}

package com.evvelix.mlbluetoothsdk.errors;

public class MLCannotWriteException extends Exception {

    @Override
    public String getMessage() {
        return "This value cannot be written.";
    }
}

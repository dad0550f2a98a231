package com.evvelix.mlbluetoothsdk.errors;

public class MLInvalidReadDataException extends Exception {
    public byte[] data;

    @Override
    public String getMessage() {
        return "The data read from the product is not valid.";
    }
}

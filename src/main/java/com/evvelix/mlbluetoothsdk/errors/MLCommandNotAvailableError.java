package com.evvelix.mlbluetoothsdk.errors;

public class MLCommandNotAvailableError extends Exception {

    @Override
    public String getMessage() {
        return "The command is not available on this product.";
    }
}

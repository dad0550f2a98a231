package com.evvelix.mlbluetoothsdk.errors;

public class MLCommandNotAllowedError extends Exception {

    @Override
    public String getMessage() {
        return "The command is not allowed by the license.";
    }
}

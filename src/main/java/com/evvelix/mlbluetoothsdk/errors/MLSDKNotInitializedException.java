package com.evvelix.mlbluetoothsdk.errors;

public class MLSDKNotInitializedException extends Exception {
    public static final String ERROR_MESSAGE = "The SDK has not been initialized with a valid license.";

    @Override
    public String getMessage() {
        return ERROR_MESSAGE;
    }
}

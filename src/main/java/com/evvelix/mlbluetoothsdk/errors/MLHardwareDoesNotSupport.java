package com.evvelix.mlbluetoothsdk.errors;

public class MLHardwareDoesNotSupport extends Exception {

    @Override
    public String getMessage() {
        return "The hardware does not support this command.";
    }
}

package com.evvelix.mlbluetoothsdk.errors;

public class MLLicenceExpiredException extends Exception {

    @Override
    public String getMessage() {
        return "The license has expired.";
    }
}

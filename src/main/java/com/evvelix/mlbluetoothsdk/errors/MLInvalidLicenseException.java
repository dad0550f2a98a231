package com.evvelix.mlbluetoothsdk.errors;

public class MLInvalidLicenseException extends Exception {

    @Override
    public String getMessage() {
        return "The license is not valid.";
    }
}

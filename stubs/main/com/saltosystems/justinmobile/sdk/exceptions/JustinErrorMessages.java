// Stand-in for Salto's Justin mobile SDK (served by no registry): the stand-in's error codes and
// their texts.
package com.saltosystems.justinmobile.sdk.exceptions;

public class JustinErrorMessages {
    public static final int INVALID_KEY = 1;
    public static final int BLUETOOTH_UNAVAILABLE = 2;
    public static final int TIMEOUT = 3;
    public static final int CONNECTION_LOST = 4;

    public static String MapJustinException(int errorCode) {
        switch (errorCode) {
            case INVALID_KEY: return "Invalid mobile key";
            case BLUETOOTH_UNAVAILABLE: return "Bluetooth is not available";
            case TIMEOUT: return "Timeout has been reached";
            case CONNECTION_LOST: return "Connection to the lock was lost";
            default: return "Unknown error " + errorCode;
        }
    }
}

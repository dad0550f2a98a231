package com.evvelix.mlbluetoothsdk.constants;

/** Messages for the status byte a lock answers with (0 is success). */
public final class ResponseCodes {
    private ResponseCodes() {
    }

    public static String ErrorString(byte code) {
        return "Lock response code " + (code & 0xff);
    }
}

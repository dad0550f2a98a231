/*
 * Checked exception for a lock session that could not be started, carrying its own message text.
 */
package com.evvelix.mlbluetoothsdk.errors;

/**
 * This class contains the error message.
 */
public class MLCouldNotStartSessionError extends Exception {

    private String message = "Could not start session with Lock, check your Access Profile";

    public MLCouldNotStartSessionError() {
    }

    @Override
    public String getMessage() {
        return this.message;
    }


    public MLCouldNotStartSessionError(String message) {
        // Replaces the default text, so getMessage returns exactly this argument, null included.
        this.message = message;
    }
}

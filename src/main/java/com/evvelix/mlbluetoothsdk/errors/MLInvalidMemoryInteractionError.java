package com.evvelix.mlbluetoothsdk.errors;

/**
 * This error is thrown when an interaction with the lock's memory is invalid.
 */
public class MLInvalidMemoryInteractionError extends Exception {

    /**
     * getMessage returns this field rather than Exception's own message, which the constructor
     * leaves unset.
     */
    private String message;

    public MLInvalidMemoryInteractionError(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return this.message;
    }
}

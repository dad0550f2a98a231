/*
 * Checked exception whose getMessage returns the text given to its only constructor, null
 * included.
 */
package com.evvelix.mlbluetoothsdk.errors;

public class MLInputIncorrectException extends Exception {

    private String message;

    public MLInputIncorrectException (String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }
}

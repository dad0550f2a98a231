package com.evvelix.mlbluetoothsdk.errors;

/**
 * This exception is returned when a session does not finish closing before a new one is initialized
 */
public class MLSessionNotReadyException extends Exception  {

    /**
     * Fixed text; instances carry no message or cause of their own.
     */
    @Override
    public String getMessage() {
        return "The StartSession command was sent before the previous session was finished closing.";
    }
}

/*
 * Checked exception with a message; sendCommand declares it, so callers must catch or rethrow it.
 */
package com.dalvora.sweblelocksystem.dkeysdk.authentication;

public class NotAuthenticatedException extends Exception{
    public NotAuthenticatedException(String error){
        super(error);
    }
}

/*
 * Contract for checking either a command string or a byte array.
 */
package com.dalvora.sweblelocksystem.dkeysdk.procedure;

public interface Verifier
{
    boolean verify(String cmd);

    boolean verify(byte[] bloom);
}

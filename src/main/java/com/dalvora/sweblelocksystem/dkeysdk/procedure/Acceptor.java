/*
 * Contract for deciding whether a given command string is accepted.
 */
package com.dalvora.sweblelocksystem.dkeysdk.procedure;

public interface Acceptor
{
    boolean accepts(String cmd);
}

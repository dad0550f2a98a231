/*
 * Callback with no arguments, invoked when something is done.
 */
package com.dalvora.sweblelocksystem.dkeysdk.procedure;

public interface DoneListener
{
    void onDone();
}

/*
 * Callback with no arguments, invoked when something starts.
 */
package com.dalvora.sweblelocksystem.dkeysdk.procedure;

public interface StartListener
{
    void onStart();
}

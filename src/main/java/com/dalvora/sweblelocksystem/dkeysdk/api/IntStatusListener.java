/*
 * Callback with a single method taking an int status, so a lambda can implement it.
 */
package com.dalvora.sweblelocksystem.dkeysdk.api;

public interface IntStatusListener {
    void onStatus(int status);
}

/*
 * Callback with one method taking an int event, so a lambda can implement it.
 */
package com.dalvora.sweblelocksystem.dkeysdk.api;

public interface IntEventListener {
    void onEvent(int event);
}

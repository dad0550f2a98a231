/*
 * Single-method listener told of each change with an integer connection state.
 */
package com.dalvora.sweblelocksystem.dkeysdk.ble;

public interface ConnectionStateListener {
    void onStateChanged(int state);
}

/*
 * Handle states; the constructor ignores its int, so the constants carry no code.
 */
package com.dalvora.sweblelocksystem.dkeysdk.model;

public enum HandleState {
    HANDLE_IDLE(0),
    HANDLE_UP_DOWN(1),
    UNKNOWN(0xff);

    HandleState(int i) {
    }
}

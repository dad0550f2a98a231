/*
 * Receives each data blob that DkeyService relays from the connection layer.
 */
package com.dalvora.sweblelocksystem.dkeysdk.sdk.viewlisteners;

public interface DkeyDataListener {
    void relayDkeyData(final String blob);
}

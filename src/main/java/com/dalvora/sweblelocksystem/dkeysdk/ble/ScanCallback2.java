/*
 * Contract for a BLE connection: address and state queries, connect with attempts and reconnect
 * flag, reset, disconnect, release.
 */
package com.dalvora.sweblelocksystem.dkeysdk.ble;

public interface ScanCallback2 {
    String getAddress();

    boolean isConnected();

    boolean isBusy();

    void connect(String address, int attempts, final ScanRecordData callback, boolean shouldReconnect);

    void reset();

    void disconnect();

    void release();
}

package com.dalvora.sweblelocksystem.dkeysdk.sdk.viewlisteners;

import com.dalvora.sweblelocksystem.dkeysdk.sdk.viewmodel.DeviceState;

/**
 * Base for listeners that report device connection state changes.
 */
public interface ConnectListener {

    /**
     * Called when the scanned device connects/disconnects
     * @param newState new device state
     */
    void onDeviceStateChanged(DeviceState newState);
}

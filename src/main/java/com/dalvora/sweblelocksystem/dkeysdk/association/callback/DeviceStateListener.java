/*
 * Base callback for connection state changes, extended by the activation, operation and unlock
 * listeners.
 */
package com.dalvora.sweblelocksystem.dkeysdk.association.callback;

import com.dalvora.sweblelocksystem.dkeysdk.association.model.DeviceState2;

public interface DeviceStateListener {
    void onDeviceStateChanged(DeviceState2 deviceState);

}

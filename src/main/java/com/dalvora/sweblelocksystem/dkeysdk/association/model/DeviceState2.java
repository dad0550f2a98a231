package com.dalvora.sweblelocksystem.dkeysdk.association.model;

public enum DeviceState2 {
    /**
     * The device is currently connecting
     */
    CONNECTING,
    /**
     * The device is connected
     */
    CONNECTED,
    /**
     * Connected and ready; ScannedDevice2 still drops its session in this state, because it is not
     * CONNECTED.
     */
    CONNECTED_MODE_READY,
    /**
     * The device is currently disconnecting
     */
    DISCONNECTING,
    /**
     * The device is not connected
     */
    DISCONNECTED,
    /**
     * The device is busy
     */
    BUSY,
    /**
     * The device is searching
     */
    SEARCHING
}

/*
 * Connection states that listeners map by name from DeviceState2; every domain name must exist
 * here.
 */
package com.dalvora.sweblelocksystem.dkeysdk.sdk.viewmodel;

public enum DeviceState {
	CONNECTING, 
	CONNECTED,
    CONNECTED_MODE_READY,
	DISCONNECTED,
	DISCONNECTING, 
	BUSY, 
	SEARCHING;
}

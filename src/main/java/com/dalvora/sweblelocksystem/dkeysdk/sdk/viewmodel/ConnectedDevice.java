/*
 * A public connected-device type with a single no-argument disconnect method.
 */
package com.dalvora.sweblelocksystem.dkeysdk.sdk.viewmodel;

public class ConnectedDevice {
	public void disconnect() {
	}
}

/*
 * Holds the address, numeric id and name shared by the view device types; subclasses set these
 * protected fields in their constructors.
 */
package com.dalvora.sweblelocksystem.dkeysdk.sdk.viewmodel;

public class Device {
	protected String bleAddress;
	protected long deviceId;
	protected String deviceName;

	public String getBleAddress() {
		return this.bleAddress;
	}

	public long getDeviceId() {
		return this.deviceId;
	}

	public String getDeviceName() {
		return this.deviceName;
	}

	public void setBleAddress(String address) {
		this.bleAddress = address;
	}
}

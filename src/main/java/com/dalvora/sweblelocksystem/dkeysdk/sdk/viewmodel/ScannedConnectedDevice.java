/*
 * Represents a lock reached during activation, built by the device store from a LockSession in
 * ScannedDevice. It declares its own address, id and name fields, and its getters read these
 * rather than the ones in Device. The displayed id and code submission convert it back to the
 * domain object through the DeviceStoreImpl singleton on each call.
 */
package com.dalvora.sweblelocksystem.dkeysdk.sdk.viewmodel;

import com.dalvora.sweblelocksystem.dkeysdk.storage.DeviceStoreImpl;

public class ScannedConnectedDevice extends Device {
	private String bleAddress;
	private long deviceId;
	private String name;

	private ScannedConnectedDevice(long deviceId, String bleAddress, String name) {
		this.bleAddress = bleAddress;
		this.name = name;
		this.deviceId = deviceId;
	}

	public static ScannedConnectedDevice build(long deviceId, String bleAddress, String name) {
		return new ScannedConnectedDevice(deviceId, bleAddress, name);
	}

	@Override
	public String getBleAddress() {
		return this.bleAddress;
	}

	public long getDeviceId() {
		return this.deviceId;
	}

	@Override
	public String getDeviceName() {
		return this.name;
	}

	public String getDisplayedDeviceId() {
		// Converted to the domain form on every call; the text comes from there, not from the
		// local fields.
		return DeviceStoreImpl.getInstance().toDomainScannedConnected(this).getLockIdText();
	}

	public String getName() {
		return this.name;
	}

	public void sendCode(final String code) {
			// The code is submitted through the domain object matching this device.
			DeviceStoreImpl.getInstance().toDomainScannedConnected(this).submitPassword(code);
	}
}

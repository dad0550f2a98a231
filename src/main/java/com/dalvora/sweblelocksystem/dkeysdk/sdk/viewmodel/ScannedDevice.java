/*
 * Represents a lock found by scanning that has not yet been activated. connect starts association
 * on the matching domain device and installs a listener that mirrors state changes into
 * mDeviceState, keeps the ScannedConnectedDevice delivered by onReady, and turns a successful
 * activation into an ActivatedDevice from the DeviceStoreImpl singleton before the caller sees it.
 * stop aborts the association on the same domain device.
 */
package com.dalvora.sweblelocksystem.dkeysdk.sdk.viewmodel;

import com.dalvora.sweblelocksystem.dkeysdk.association.callback.ActivationListener;
import com.dalvora.sweblelocksystem.dkeysdk.association.model.ActivatedDevice2;
import com.dalvora.sweblelocksystem.dkeysdk.association.model.DeviceState2;
import com.dalvora.sweblelocksystem.dkeysdk.association.model.LockSession;
import com.dalvora.sweblelocksystem.dkeysdk.storage.DeviceStoreImpl;
import com.dalvora.sweblelocksystem.dkeysdk.sdk.viewlisteners.ScanConnectListener;

public class ScannedDevice extends Device {
	/**
	 * Starts DISCONNECTED and follows every state the domain listener reports during connect.
	 */
	private DeviceState mDeviceState;
	/**
	 * Null until onReady supplies a session view, and cleared again whenever the reported state is
	 * anything but CONNECTED.
	 */
	private ScannedConnectedDevice mScannedConnectedDevice;

	private ScannedDevice(long deviceId, String bleAddress, String deviceName)
	{
		this.mDeviceState = DeviceState.DISCONNECTED;

		this.bleAddress = bleAddress;
		this.deviceName = deviceName;
		this.deviceId = deviceId;
	}

	public static ScannedDevice build(long deviceId, String bleAddress, String deviceName)
	{
		return new ScannedDevice(deviceId, bleAddress, deviceName);
	}

	public void connect(final ScanConnectListener scanConnectListener)
	{
		ActivationListener activationListener = new ActivationListener()
		{
			@Override
			public void onActivated(ActivatedDevice2 activatedDevice) {
				ActivatedDevice device = DeviceStoreImpl.getInstance().findViewActivated(activatedDevice);
				scanConnectListener.onActivated(device);
			}

			@Override
			public void onActivationFailed() {
				// A failed activation resets the local state to DISCONNECTED even if no
				// state-change callback arrived.
				mDeviceState = DeviceState.DISCONNECTED;
				scanConnectListener.onActivationFailed();
			}

			@Override
			public void onDeviceStateChanged(DeviceState2 newState) {
				// Mapped by constant name, so every DeviceState2 name must exist in DeviceState or
				// valueOf throws IllegalArgumentException.
				mDeviceState = DeviceState.valueOf(newState.name());
				// For example, a change to DISCONNECTING clears the session view, so
				// getScannedConnectedDevice returns null afterwards.
				if (newState != DeviceState2.CONNECTED) {
					mScannedConnectedDevice = null;
				}
				scanConnectListener.onDeviceStateChanged(DeviceState.valueOf(newState.name()));
			}

			@Override
			public void onReady(LockSession lockSession) {
				// The store builds the view object from the domain session, and it is kept for
				// getScannedConnectedDevice before the caller is notified.
				mScannedConnectedDevice = DeviceStoreImpl.getInstance().toViewScannedConnected(lockSession);
				scanConnectListener.onReady(mScannedConnectedDevice);
			}

			@Override
			public void onWrongCode() {
				// Only forwarded; a new code can be sent through sendCode on the device handed to
				// onReady.
				scanConnectListener.onWrongCode();
			}
		};

		DeviceStoreImpl.getInstance().toDomainScanned(this).connectWithListener(activationListener);
	}


	@Override
	public String getBleAddress() {
		return bleAddress;
	}

	@Override
	public long getDeviceId() {
		return deviceId;
	}

	@Override
	public String getDeviceName() {
		return deviceName;
	}

	public DeviceState getDeviceState() {
		return mDeviceState;
	}

	public String getDisplayedDeviceId() {
		return DeviceStoreImpl.getInstance().toDomainScanned(this).getIdText();
	}


	public ScannedConnectedDevice getScannedConnectedDevice() {
		return this.mScannedConnectedDevice;
	}

	public void setDeviceId(long deviceId)
	{
		this.deviceId = deviceId;
	}

	public void stop() {
		// Aborts through the domain scanned device; the local state is left as it is.
		DeviceStoreImpl.getInstance().toDomainScanned(this).abortAssociation();
	}
}

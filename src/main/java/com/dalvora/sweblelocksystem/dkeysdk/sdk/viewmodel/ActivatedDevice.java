/*
 * Represents an activated lock on the app side: it holds its id, address, name, list position, key
 * id, configuration and the state shown to the user (connection, lock state, lock position, time
 * left). Each operation (unlock, password, credentials, remove, stop, displayed id, recent flag)
 * looks up the matching domain ActivatedDevice2 in the DeviceStoreImpl singleton at call time and
 * delegates to it, so the store must already know this device. Domain callbacks are translated
 * into view enums by constant name before they reach the caller's listener. Instances come from
 * the build factories for stored devices or from generate for a hexadecimal id text.
 */
package com.dalvora.sweblelocksystem.dkeysdk.sdk.viewmodel;

import com.dalvora.sweblelocksystem.dkeysdk.association.callback.CredentialsListener;
import com.dalvora.sweblelocksystem.dkeysdk.association.callback.UnlockListener;
import com.dalvora.sweblelocksystem.dkeysdk.association.model.ActivatedDevice2;
import com.dalvora.sweblelocksystem.dkeysdk.association.model.CredentialsSink;
import com.dalvora.sweblelocksystem.dkeysdk.association.model.DeviceState2;
import com.dalvora.sweblelocksystem.dkeysdk.association.model.OperationResult;
import com.dalvora.sweblelocksystem.dkeysdk.storage.DeviceStoreImpl;
import com.dalvora.sweblelocksystem.dkeysdk.database.Logger2;
import com.dalvora.sweblelocksystem.dkeysdk.sdk.viewlisteners.BasicUnlockListener;
import com.dalvora.sweblelocksystem.dkeysdk.sdk.viewlisteners.KeyCredentialsListener;

public class ActivatedDevice extends Device {
    private boolean autoLock;
    /**
     * Starts DISCONNECTED and is put back to DISCONNECTED whenever a basic unlock finishes.
     */
    private DeviceState mDeviceState = DeviceState.DISCONNECTED;
    private LockState mLockState = LockState.UNKNOWN;
    private LockPosition mLockPosition = LockPosition.UNKNOWN;
    /**
     * Boxed so it can be absent: the three-argument constructor, used by both generate factories,
     * never sets it, so getPosition returns null for those devices.
     */
    private Integer position;
    private int timeLeft;
    private ActivatedDeviceConfiguration configuration;
    /**
     * Only the generate factories assign this; devices from build keep 0.
     */
    private long keyId;

    private ActivatedDevice(long deviceId, String bleAddress, String deviceName, int position) {
        this.autoLock = false;
        this.bleAddress = bleAddress;
        this.deviceName = deviceName;
        this.deviceId = deviceId;
        this.position = position;
    }

    /**
     * Leaves position null and configuration unset, unlike the four-argument constructor.
     */
    private ActivatedDevice(long deviceId, String bleAddress, String deviceName) {
        this.autoLock = false;
        this.bleAddress = bleAddress;
        this.deviceName = deviceName;
        this.deviceId = deviceId;
    }

    /**
     * Auto-lock stays false; use the six-argument build to choose it.
     */
    public static ActivatedDevice build(long deviceId, String bleAddress, String deviceName,
                                        int position, ActivatedDeviceConfiguration configuration) {
        ActivatedDevice device = new ActivatedDevice(deviceId, bleAddress, deviceName, position);
        device.configuration = configuration;
        return device;
    }

    /**
     * Configuration stays null, which toString prints as "null" and getConfiguration returns as
     * is.
     */
    public static ActivatedDevice build(long deviceId, String bleAddress, String deviceName, int position) {
        return new ActivatedDevice(deviceId, bleAddress, deviceName, position);
    }

    public static ActivatedDevice build(long deviceId, String bleAddress, String deviceName, int position, ActivatedDeviceConfiguration configuration, boolean autoLock) {
        ActivatedDevice device = new ActivatedDevice(deviceId, bleAddress, deviceName, position);
        device.configuration = configuration;
        device.autoLock = autoLock;
        return device;
    }

    /**
     * The id text is parsed as hexadecimal and also kept as the device name; for example "1A2F"
     * gives deviceId 4096 + 2560 + 32 + 15 = 6703. Empty text, non-hex characters or a value above
     * Long.MAX_VALUE throw NumberFormatException.
     */
    public static ActivatedDevice generate(String deviceIdText, String bleAddress, long keyId) {
        ActivatedDevice device = new ActivatedDevice(Long.parseLong(deviceIdText, 16), bleAddress, deviceIdText);
        device.keyId = keyId;
        return device;
    }

    public static ActivatedDevice generate(String deviceIdText, long keyId) {
        // With no address supplied, the address is "UNKNOWN-" followed by the id text, for example
        // "UNKNOWN-1A2F".
        ActivatedDevice device = new ActivatedDevice(Long.parseLong(deviceIdText, 16), "UNKNOWN-" + deviceIdText, deviceIdText);
        device.keyId = keyId;
        // A fresh configuration with a null name and a 0-second unlock timeout, so toString prints
        // "null - 0" rather than "null".
        device.configuration = new ActivatedDeviceConfiguration();
        return device;
    }

    /**
     * Wraps the caller's listener in a domain UnlockListener and starts the operation on the
     * domain device found in the store; every callback is forwarded after translation.
     */
    public void basicUnlock(final BasicUnlockListener listener) {
        ActivatedDevice2 domainActivatedDevice = DeviceStoreImpl.getInstance().findDomainActivated(this);

        UnlockListener unlockListener = new UnlockListener() {
            @Override
            public void onDeviceStateChanged(DeviceState2 newState) {
                // Relies on every DeviceState2 name also existing in DeviceState; an unmatched
                // name makes valueOf throw IllegalArgumentException inside the callback.
                listener.onDeviceStateChanged(DeviceState.valueOf(newState.name()));
            }

            @Override
            public void onFinished(OperationResult result) {
                // The state is reset before the listener runs, so a listener reading
                // getDeviceState already sees DISCONNECTED; the result name must match a
                // ConnectionResult constant.
                mDeviceState = DeviceState.DISCONNECTED;
                listener.onFinished(ConnectionResult.valueOf(result.name()));
            }

            @Override
            public void onPasswordRequired() {
                // A password can then be passed to the same domain device through sendPassword,
                // which calls its submitCode.
                listener.onPasswordRequired();
            }

            @Override
            public void onUnlocked(int i) {
                listener.onUnlocked(i);
            }
        };

        Logger2.logDebug("ActivatedDevice", "Perform a basic unlock");
        domainActivatedDevice.performOperation(unlockListener);
    }

    @Override
    public String getBleAddress() {
        return this.bleAddress;
    }

    public ActivatedDeviceConfiguration getConfiguration() {
        return this.configuration;
    }

    @Override
    public long getDeviceId() {
        return this.deviceId;
    }

    @Override
    public String getDeviceName() {
        return this.deviceName;
    }

    public DeviceState getDeviceState() {
        return this.mDeviceState;
    }

    public String getDisplayedDeviceId() {
        // Asks the store on every call instead of caching, so the text follows the domain device.
        return DeviceStoreImpl.getInstance().findDomainActivated(this).getDeviceIdText();
    }

    public long getKeyId() {
        return keyId;
    }

    public LockPosition getLockPosition() {
        return this.mLockPosition;
    }

    public LockState getLockState() {
        return this.mLockState;
    }

    public Integer getPosition() {
        return this.position;
    }

    public boolean getRecentlyFound() {
        // The recent flag lives only on the domain device and is read from it each time.
        return DeviceStoreImpl.getInstance().findDomainActivated(this).isRecent();
    }

    public int getTimeLeft() {
        return this.timeLeft;
    }

    public void remove() {
        ActivatedDevice2 domainActivatedDevice = DeviceStoreImpl.getInstance().findDomainActivated(this);
        domainActivatedDevice.remove();
    }

    public void sendPassword(String password) {
        ActivatedDevice2 domainActivatedDevice = DeviceStoreImpl.getInstance().findDomainActivated(this);
        domainActivatedDevice.submitCode(password);
    }

    public void setAutoLock(boolean autoLock) {
        this.autoLock = autoLock;
    }

    public void setDeviceId(long deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceState(DeviceState deviceState) {
        this.mDeviceState = deviceState;
    }

    /**
     * Every credentials request from the domain device gets its own CredentialsHandler bound to
     * that request's sink, so the app answers a request by calling sendCredentials on the handler
     * it was given.
     */
    public void setKeyCredentialsListener(final KeyCredentialsListener keyCredentialsListener) {
        CredentialsListener credentialsListener = new CredentialsListener() {
            @Override
            public void credentialsRequired(String lockDeviceId, final CredentialsSink credentialsSink) {
                CredentialsHandler credentialsHandler = new CredentialsHandler() {
                    @Override
                    public void sendCredentials(String domain, String key) {
                        Logger2.logDebug("TEST123", "sendCredentials");

                        // The handler's first argument goes on as the domain and the second as the
                        // key, in that order.
                        credentialsSink.sendCredentials(domain, key);
                    }
                };

                keyCredentialsListener.credentialsRequired(lockDeviceId, credentialsHandler);
            }
        };
        ActivatedDevice2 activatedDevice = DeviceStoreImpl.getInstance().findDomainActivated(this);
        activatedDevice.setCredentialsListener(credentialsListener);
    }

    public void setLockPosition(LockPosition lockPosition) {
        this.mLockPosition = lockPosition;
    }

    public void setLockState(LockState lockState) {
        this.mLockState = lockState;
    }

    public void setPosition(int position) {
        this.position = Integer.valueOf(position);
    }

    public void setTimeLeft(int timeLeft) {
        this.timeLeft = timeLeft;
    }

    public void stop() {
        // Stopping is delegated; no local state is changed here.
        DeviceStoreImpl.getInstance().findDomainActivated(this).stopProcedure();
    }

    @Override
    public String toString() {
        // A present configuration prints as its name and unlock timeout, for example "Front - 5";
        // the trailing super.toString() is Object's, as Device does not override it.
        return "ActivatedDevice{willAutoLock=" + this.autoLock + ", mDeviceState=" + this.mDeviceState + ", mLockState=" + this.mLockState + ", mLockPosition=" + this.mLockPosition + ", timeLeft=" + this.timeLeft + ", position=" + this.position + ", deviceId=" + this.deviceId + ", bleAddress='" + this.bleAddress + "', deviceName='" + this.deviceName + "', configuration= " + (this.configuration == null ? "null" : this.configuration.getName() + " - " + this.configuration.getUnlockTimeoutSeconds()) + "'} " + super.toString();
    }

    public boolean willAutoLock() {
        return this.autoLock;
    }
}

/*
 * Holds an activated lock with its id, BLE address, last known connection, lock and door states,
 * and its recent-activity time. Operations on it are not done here but passed to the singleton
 * DkeyConnectionHandler with this object, so the handler drives the connection and updates these
 * states through the setters. performOperation picks between unlocking directly and scanning
 * first, based on the addressMissing flag inherited from Device. The object is built either
 * through the public constructor, which records a timestamp, or through the factories, which set a
 * name and optional error info instead.
 */
package com.dalvora.sweblelocksystem.dkeysdk.association.model;

import com.dalvora.sweblelocksystem.dkeysdk.association.callback.CredentialsListener;
import com.dalvora.sweblelocksystem.dkeysdk.association.callback.UnlockListener;
import com.dalvora.sweblelocksystem.dkeysdk.association.controller.DkeyConnectionHandler;
import com.dalvora.sweblelocksystem.dkeysdk.association.controller.HexUtils;
import com.dalvora.sweblelocksystem.dkeysdk.database.Logger2;

import java.util.Date;

public class ActivatedDevice2 extends Device {

    private int retryCount;
    private ErrorInfo extraInfo;
    private CredentialsListener credentialsListener;
    /**
     * Starts as DISCONNECTED and changes only through setConnectionState.
     */
    private DeviceState2 connectionState = DeviceState2.DISCONNECTED;
    private LockState2 lockState = LockState2.UNKNOWN;
    private DoorState doorState = DoorState.UNKNOWN;
    /**
     * Null means the device has not been seen yet, which makes isRecent return false.
     */
    private Date lastActivityTime = null;
    private boolean autoUnlock = false;
    private Integer signalStrength;
    private long timestamp;

    /**
     * Sets the timestamp but not the name, so getName returns null for devices built here.
     */
    public ActivatedDevice2(long lockId, String address, int signalStrength, long timestamp) {
        this.signalStrength = signalStrength;
        this.deviceId = lockId;
        this.bleAddress = address;
        this.timestamp = timestamp;
    }

    /**
     * Goes through the private constructor, so the name is set while the timestamp stays 0.
     */
    public static ActivatedDevice2 create(long lockId, String address, String name, int signalStrength) {
        return new ActivatedDevice2(lockId, address, name, signalStrength);
    }

    public void setAutoUnlock(boolean autoUnlock) {
        this.autoUnlock = autoUnlock;
    }

    public CredentialsListener getCredentialsListener() {
        return credentialsListener;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public String getName() {
        return name;
    }

    public DeviceState2 getConnectionState() {
        return connectionState;
    }

    /**
     *
     * @return lock id as text
     */
    public String getDeviceIdText() {
        // Formats the id with HexUtils, while ScannedDevice2 and LockSession use DeviceIdFormatter
        // for the same purpose.
        return HexUtils.toHex8(deviceId);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public DoorState getDoorState() {
        return doorState;
    }

    /**
     * Get the state of the lock
     * @return state of the lock
     */
    public LockState2 getLockState() {
        return lockState;
    }

    /**
     * Get the signal strength
     * @return signal strength
     */
    public Integer getSignalStrength() {
        return signalStrength;
    }

    /**
     * Has this device been seen within the last 20 seconds?
     *
     * @return if sdk has seen this lock recently
     */
    public boolean isRecent() {
        // Without a recorded activity time the device never counts as recent.
        if (lastActivityTime == null) {
            return false;
        }
        // The window is 20000 ms. With activity recorded 15000 ms ago, 15000 < 20000 gives true;
        // at 20000 ms or older it gives false.
        return new Date().getTime() - lastActivityTime.getTime() < 20000;
    }

    /**
     * Get the retry count
     * @return number
     */
    public int getRetryCount() {
        return retryCount;
    }

    /**
     * The handler is given this object, so it must be the same instance the handler holds in order
     * to be found.
     */
    public void remove() {
        DkeyConnectionHandler.getInstance().removeActivatedDevice(this);
    }

    public void stopProcedure() {
        DkeyConnectionHandler.getInstance().stopProcedure(this);
    }

    public boolean isAutoUnlock() {
        return autoUnlock;
    }

    /**
     * Like create, but it also stores the error info and the auto-unlock flag. The timestamp stays
     * 0.
     */
    public static ActivatedDevice2 createWithInfo(long deviceId, String bleAddress, String name, int signalStrength, ErrorInfo errorInfo, boolean autoUnlock) {
        ActivatedDevice2 temp = new ActivatedDevice2(deviceId, bleAddress, name, signalStrength);
        temp.extraInfo = errorInfo;
        temp.autoUnlock = autoUnlock;
        return temp;
    }

    public ErrorInfo getExtraInfo() {
        return extraInfo;
    }

    /**
     * Unlocks the device; without a known BLE address the device is scanned for first.
     */
    public void performOperation(UnlockListener unlockListener) {
        // A device found only by its id has no usable BLE address, so the handler first scans for
        // it before it unlocks; otherwise it unlocks right away using the stored address.
        if (addressMissing) {
            Logger2.logDebug("ActivatedDevice", "Perform a basic with missing ble address");
            DkeyConnectionHandler.getInstance().scanFirstUnlock(this, unlockListener);
        } else {
            DkeyConnectionHandler.getInstance().unlock(this, unlockListener);
        }
    }

    /**
     * @param code
     */
    public void submitCode(String code) {
        // Sends the entered code to the handler for the procedure that is running on this device,
        // for example after onPasswordRequired.
        DkeyConnectionHandler.getInstance().sendProcedureData(code, this);
    }

    public String getBleAddress() {
        return bleAddress;
    }

    /**
     * @param lastActivityTime
     */
    public void setLastActivityTime(Date lastActivityTime) {
        this.lastActivityTime = lastActivityTime;
    }

    /**
     * @param connectionState
     */
    public void setConnectionState(DeviceState2 connectionState) {
        this.connectionState = connectionState;
    }

    /**
     * @param lockState
     */
    public void setLockState(LockState2 lockState) {
        this.lockState = lockState;
    }

    /**
     * @param doorState
     */
    public void setDoorState(DoorState doorState) {
        this.doorState = doorState;
    }

    /**
     * @param credentialsListener
     */
    public void setCredentialsListener(CredentialsListener credentialsListener) {
        this.credentialsListener = credentialsListener;
    }

    /**
     * @param retryCount
     */
    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }


    /**
     * Used by both factories; sets the name but leaves timestamp at its default of 0.
     */
    private ActivatedDevice2(long lockId, String address, String name, int signalStrength) {
        this.bleAddress = address;
        this.name = name;
        this.deviceId = lockId;
        this.signalStrength = signalStrength;
    }
}

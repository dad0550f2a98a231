package com.zallevo.mobile.model;

import java.io.Serializable;
import java.util.Date;
import java.util.Locale;

/**
 * Represents a Bluetooth smart lock in the vicinity of the phone.
 *
 */
public class BleLock implements Serializable {

    /**
     * Possibly incomplete bytes of the lock's identifier.
     */
    private final byte[] incompleteLockId;

    /**
     * Value indicating whether the bytes in incompleteLockId represent the complete lock
     * identifier.
     */
    private final boolean isLockIdComplete;

    /**
     * The lock's Bluetooth device address.
     */
    private final String bluetoothAddress;

    /**
     * The time the lock was last seen.
     */
    private final Date lastSeen;


    /**
     * Signal strength of the lock.
     */
    private final int rssi;


    public BleLock(byte[] incompleteLockId, boolean isLockIdComplete, String bluetoothAddress, Date lastSeen, int rssi) {

        this.incompleteLockId = incompleteLockId;
        this.isLockIdComplete = isLockIdComplete;
        this.bluetoothAddress = bluetoothAddress;
        this.lastSeen = lastSeen;
        this.rssi = rssi;
    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj) { return true; }

        // Requires an exact class match, so a subclass instance never equals a BleLock.
        if (obj == null || BleLock.class != obj.getClass()) { return false; }

        BleLock otherLock = (BleLock) obj;

        // Identity is the address alone, compared ignoring case. The lock id, rssi and lastSeen do
        // not affect equality.
        return this.bluetoothAddress.equalsIgnoreCase(otherLock.bluetoothAddress);
    }

    public String getBluetoothAddress() {
        return bluetoothAddress;
    }

    /**
     * Returns the stored array itself, so changes made by the caller affect this lock.
     */
    public byte[] getIncompleteLockId() {
        return incompleteLockId;
    }

    public Date getLastSeen() {
        return lastSeen;
    }

    public int getRssi() {
        return rssi;
    }

    @Override
    public int hashCode() {

        // Consistent with equals(), which compares the address case-insensitively.
        return (bluetoothAddress != null ? bluetoothAddress.toUpperCase(Locale.ROOT).hashCode() : 0);
    }

    /**
     * Gets a value indicating whether {@link #getIncompleteLockId()} returns the complete
     * identifier.
     */
    public boolean isLockIdComplete() {
        return isLockIdComplete;
    }
}

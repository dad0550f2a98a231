/*
 * Holds optional lock configuration values and converts them to and from a list of (type, value)
 * byte pairs. Each field uses -1, or null for autoLock, to mean unset. toBytes writes only the
 * fields that are set, the list constructor fills only the fields whose type byte appears, and
 * merge copies only the set fields from another instance.
 */
package com.dalvora.sweblelocksystem.dkeysdk.model;

import java.util.List;

public class ConfigParams {
    private Boolean autoLock = null; //AUTO LOCK
    private int lockingTimeoutMs = -1; //in ms
    private int lockingTimeoutMsDc = -1; //in ms
    /**
     * Kept in milliseconds here but sent and received as whole minutes.
     */
    private int shbDelayedLockingTimeoutMs = -1;

    public ConfigParams() {
    }

    /**
     * Overwrites only the fields that are set in anotherParams, so an update that carries just
     * autoLock leaves the timeouts as they were; anotherParams must not be null.
     */
    public void merge(ConfigParams anotherParams) {
        if (anotherParams.getLockingTimeoutMs() != -1) {
            this.lockingTimeoutMs = anotherParams.lockingTimeoutMs;
        }

        if (anotherParams.getLockingTimeoutMsDc() != -1) {
            this.lockingTimeoutMsDc = anotherParams.lockingTimeoutMsDc;
        }

        if (anotherParams.getAutoLock() != null) {
            this.autoLock = anotherParams.getAutoLock();
        }

        if (anotherParams.getShbDelayedLockingTimeoutMs() != -1) {
            this.shbDelayedLockingTimeoutMs = anotherParams.shbDelayedLockingTimeoutMs;
        }
    }

    public int getLockingTimeoutMs() {
        return lockingTimeoutMs;
    }

    public int getLockingTimeoutMsDc() {
        return lockingTimeoutMsDc;
    }

    public int getShbDelayedLockingTimeoutMs() {
        return shbDelayedLockingTimeoutMs;
    }


    // Serialized as (type, value) byte pairs: 0 = locking timeout (s), 1 = dc timeout (s), 2 = auto lock, 3 = delayed timeout (min)
    public byte[] toBytes() {
        // The first pass counts two bytes per set field so the array has the exact size; the
        // second pass must test the same conditions in the same order.
        int numBytes = 0;
        if (lockingTimeoutMs != -1) {
            numBytes += 2;
        }
        if (lockingTimeoutMsDc != -1) {
            numBytes += 2;
        }
        if (autoLock != null) {
            numBytes += 2;
        }
        if (shbDelayedLockingTimeoutMs != -1) {
            numBytes += 2;
        }

        byte[] b = new byte[numBytes];
        int offset = 0;
        if (lockingTimeoutMs != -1) {
            b[offset++] = 0;
            // Integer division drops the remainder and the cast keeps only the low 8 bits, e.g.
            // 2500 ms becomes 2.
            b[offset++] = (byte) (lockingTimeoutMs / 1000);
        }
        if (lockingTimeoutMsDc != -1) {
            b[offset++] = 1;
            b[offset++] = (byte) (lockingTimeoutMsDc / 1000);
        }

        if (autoLock != null) {
            b[offset++] = 2;
            if (autoLock) {
                b[offset++] = 1;
            } else {
                b[offset++] = 0;
            }
        }

        if (shbDelayedLockingTimeoutMs != -1) {
            b[offset++] = 3;
            // No increment is needed because this is the last pair; 300000 ms gives 300000 / 1000
            // / 60 = 5 minutes.
            b[offset] = (byte) (shbDelayedLockingTimeoutMs / 1000 / 60);
        }

        return b;
    }

    @Override
    public String toString() {
        return "ConfigParams{" +
                "autoLock=" + autoLock +
                ", lockingTimeoutMs=" + lockingTimeoutMs +
                ", lockingTimeoutMsDc=" + lockingTimeoutMsDc +
                ", shbDelayedLockingTimeoutMs=" + shbDelayedLockingTimeoutMs +
                '}';
    }

    /**
     * Reads pairs until the list ends, e.g. [0, 5, 2, 1] gives lockingTimeoutMs 5000 and autoLock
     * true; each type byte must be followed by its value, or get throws IndexOutOfBoundsException.
     */
    public ConfigParams(List<Byte> allBytes) {
        int index = 0;
        byte type;
        while (index < allBytes.size()) {
            type = allBytes.get(index++);
            switch (type) {
                case 0:
                    lockingTimeoutMs = allBytes.get(index++) * 1000;
                    break;
                case 1:
                    lockingTimeoutMsDc = allBytes.get(index++) * 1000;
                    break;
                case 2:
                    // Only the lowest bit counts: 0x03 gives true and 0x02 gives false.
                    autoLock = ((allBytes.get(index++) & 0x01) == 1);
                    break;
                case 3:
                    shbDelayedLockingTimeoutMs = allBytes.get(index++) * 1000 * 60;
                    break;

            }
        }
    }

    public Boolean getAutoLock() {
        return autoLock;
    }
}

/*
 * Room row holding the last known audit-trail counter and check time for one device.
 */
package com.evvelix.mlbluetoothsdk.database.entities;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity
public class LockCounter {
    /**
     * Leave at 0 for a new row; the insert statement turns 0 into a newly assigned id.
     */
    @PrimaryKey(autoGenerate = true)
    public int id;
    public String deviceId;
    public int auditTrailCounter;
    public long lastCheckedDate;

    @Override
    public String toString() {
        return "LockCounter [" +
                "id: " + id +
                " deviceId: " + deviceId +
                " auditTrailCounter: " + auditTrailCounter +
                " lastCheckedDate: " + lastCheckedDate +
                "]";
    }
}

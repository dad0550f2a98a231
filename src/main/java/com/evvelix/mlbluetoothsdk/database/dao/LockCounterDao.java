/*
 * Declares the LockCounter queries: fetch by device id, insert-or-replace, full update, and a
 * targeted update of the counter and timestamp.
 */
package com.evvelix.mlbluetoothsdk.database.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.evvelix.mlbluetoothsdk.database.entities.LockCounter;

@Dao
public interface LockCounterDao {

    /**
     * LIKE makes % and _ in the argument act as wildcards and, in SQLite, ignores ASCII case,
     * unlike the exact match in the update below.
     */
    @Query("SELECT * FROM LockCounter WHERE deviceId LIKE :deviceId")
    LockCounter getCounterForDevice(String deviceId);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertLockCounter(LockCounter lockCounter);

    @Update
    void updateLockCounter(LockCounter lockCounter);

    @Query("UPDATE LockCounter SET auditTrailCounter=:auditTrailIndex, lastCheckedDate = :timeStamp WHERE deviceId = :deviceId ")
    void updateLockCounterForDeviceId(String deviceId, int auditTrailIndex, long timeStamp);

}

/*
 * Declares the queries over the AuditEntry table: reading every row, the distinct device ids, or
 * one device's rows, and inserting or deleting rows in batches or per device.
 */
package com.evvelix.mlbluetoothsdk.database.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.evvelix.mlbluetoothsdk.database.entities.AuditEntry;

import java.util.List;

@Dao
public interface AuditEntryDao {

    @Query("SELECT * FROM AuditEntry")
    List<AuditEntry> getAllEntries();

    @Query("SELECT DISTINCT deviceId FROM AuditEntry")
    List<String> getDeviceIdList();

    /**
     * A row whose key clashes with a stored one replaces it instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<AuditEntry> entryList);

    @Delete
    void delete(AuditEntry entry);

    @Query("SELECT * FROM AuditEntry WHERE AuditEntry.deviceId = :deviceId")
    List<AuditEntry> getEntriesForDevice(String deviceId);

    @Query("DELETE FROM AuditEntry WHERE AuditEntry.deviceId = :deviceId")
    void deleteEntriesForDevice(String deviceId);

}

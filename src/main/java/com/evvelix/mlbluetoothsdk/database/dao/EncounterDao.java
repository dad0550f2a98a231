/*
 * Declares reading all Encounter rows, inserting or deleting one, and deleting every encounter of
 * a device id.
 */
package com.evvelix.mlbluetoothsdk.database.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import com.evvelix.mlbluetoothsdk.database.entities.Encounter;

import java.util.List;

@Dao
public interface EncounterDao {

    @Query("SELECT * FROM Encounter")
    List<Encounter> getAllEncounters();

    /**
     * Uses the default conflict strategy, so a clashing key aborts the insert with an exception.
     */
    @Insert
    void insertEncounter(Encounter encounter);

    @Delete
    void delete(Encounter encounter);

    @Query("DELETE FROM Encounter WHERE Encounter.deviceId = :deviceId")
    void deleteForId(String deviceId);

}

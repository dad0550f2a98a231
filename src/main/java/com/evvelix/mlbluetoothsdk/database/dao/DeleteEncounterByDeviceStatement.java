/*
 * Holds one compiled statement that deletes every Encounter row of a device, shared by calls that
 * acquire it, bind index 1 and release it.
 */
package com.evvelix.mlbluetoothsdk.database.dao;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

class DeleteEncounterByDeviceStatement extends SharedSQLiteStatement {
  public DeleteEncounterByDeviceStatement(RoomDatabase database) {
    super(database);
  }

  @Override
  public String createQuery() {
    final String _query = "DELETE FROM Encounter WHERE Encounter.deviceId = ?";
    return _query;
  }
}

/*
 * Holds one compiled per-device delete for AuditEntry, which the DAO acquires, binds with a device
 * id at index 1, runs and releases.
 */
package com.evvelix.mlbluetoothsdk.database.dao;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

class DeleteAuditEntriesByDeviceStatement extends SharedSQLiteStatement {
  public DeleteAuditEntriesByDeviceStatement(RoomDatabase database) {
    super(database);
  }

  @Override
  public String createQuery() {
    final String _query = "DELETE FROM AuditEntry WHERE AuditEntry.deviceId = ?";
    return _query;
  }
}

/*
 * Supplies the statement and bindings that delete one AuditEntry, matched on its deviceId,
 * deviceLogCounter and firmwareCounter together.
 */
package com.evvelix.mlbluetoothsdk.database.dao;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.evvelix.mlbluetoothsdk.database.entities.AuditEntry;

class AuditEntryDeletionAdapter extends EntityDeletionOrUpdateAdapter<AuditEntry> {
  public AuditEntryDeletionAdapter(RoomDatabase database) {
    super(database);
  }

  @Override
  public String createQuery() {
    return "DELETE FROM `AuditEntry` WHERE `deviceId` = ? AND `deviceLogCounter` = ? AND `firmwareCounter` = ?";
  }

  @Override
  public void bind(SupportSQLiteStatement stmt, AuditEntry value) {
    // A null deviceId binds NULL, and because the equality test never matches NULL, such an entry
    // deletes nothing.
    if (value.deviceId == null) {
      stmt.bindNull(1);
    } else {
      stmt.bindString(1, value.deviceId);
    }
    stmt.bindLong(2, value.deviceLogCounter);
    stmt.bindLong(3, value.firmwareCounter);
  }
}

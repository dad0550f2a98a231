/*
 * Supplies the INSERT OR REPLACE statement and the per-entry bindings used to write AuditEntry
 * rows, so a row with a clashing key replaces the stored one.
 */
package com.evvelix.mlbluetoothsdk.database.dao;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.evvelix.mlbluetoothsdk.database.entities.AuditEntry;

class AuditEntryInsertionAdapter extends EntityInsertionAdapter<AuditEntry> {
  public AuditEntryInsertionAdapter(RoomDatabase database) {
    super(database);
  }

  @Override
  public String createQuery() {
    return "INSERT OR REPLACE INTO `AuditEntry` (`deviceId`,`deviceLogCounter`,`firmwareCounter`,`eventId`,`eventData`,`region`) VALUES (?,?,?,?,?,?)";
  }

  @Override
  public void bind(SupportSQLiteStatement stmt, AuditEntry value) {
    if (value.deviceId == null) {
      stmt.bindNull(1);
    } else {
      stmt.bindString(1, value.deviceId);
    }
    stmt.bindLong(2, value.deviceLogCounter);
    stmt.bindLong(3, value.firmwareCounter);
    // The byte eventId widens to a long with its sign kept, so -56 is stored as -56 and reads back
    // unchanged through the short-to-byte narrowing.
    stmt.bindLong(4, value.eventId);
    if (value.eventData == null) {
      stmt.bindNull(5);
    } else {
      stmt.bindBlob(5, value.eventData);
    }
    if (value.region == null) {
      stmt.bindNull(6);
    } else {
      stmt.bindString(6, value.region);
    }
  }
}

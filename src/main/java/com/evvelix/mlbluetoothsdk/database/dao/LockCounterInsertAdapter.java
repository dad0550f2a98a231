/*
 * Binds a LockCounter's four fields into the INSERT OR REPLACE statement used by the DAO's insert.
 */
package com.evvelix.mlbluetoothsdk.database.dao;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.evvelix.mlbluetoothsdk.database.entities.LockCounter;

class LockCounterInsertAdapter extends EntityInsertionAdapter<LockCounter> {
  LockCounterInsertAdapter(final RoomDatabase __db) {
    super(__db);
  }

  @Override
  public String createQuery() {
    // nullif turns an id of 0 into NULL so SQLite assigns a new id; a nonzero id such as 5
    // replaces any existing row with id 5.
    return "INSERT OR REPLACE INTO `LockCounter` (`id`,`deviceId`,`auditTrailCounter`,`lastCheckedDate`) VALUES (nullif(?, 0),?,?,?)";
  }

  @Override
  public void bind(final SupportSQLiteStatement stmt, final LockCounter value) {
    stmt.bindLong(1, value.id);
    if (value.deviceId == null) {
      stmt.bindNull(2);
    } else {
      stmt.bindString(2, value.deviceId);
    }
    stmt.bindLong(3, value.auditTrailCounter);
    stmt.bindLong(4, value.lastCheckedDate);
  }
}

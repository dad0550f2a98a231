/*
 * Binds a LockCounter into an UPDATE that rewrites every column of the row whose id matches.
 */
package com.evvelix.mlbluetoothsdk.database.dao;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.evvelix.mlbluetoothsdk.database.entities.LockCounter;

class LockCounterUpdateAdapter extends EntityDeletionOrUpdateAdapter<LockCounter> {
  LockCounterUpdateAdapter(final RoomDatabase __db) {
    super(__db);
  }

  @Override
  public String createQuery() {
    // OR ABORT stops the statement on a constraint conflict and undoes its changes.
    return "UPDATE OR ABORT `LockCounter` SET `id` = ?,`deviceId` = ?,`auditTrailCounter` = ?,`lastCheckedDate` = ? WHERE `id` = ?";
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
    // The fifth parameter repeats the id for the WHERE clause, so the SET of id writes the same
    // value and the row keeps its key.
    stmt.bindLong(5, value.id);
  }
}

/*
 * Stores one row per lock holding its audit-trail counter and last-checked time, on top of a
 * RoomDatabase. The constructor builds an insert adapter, an id-keyed update adapter and a
 * reusable deviceId-keyed update statement once, and every call shares them. Each write runs in
 * its own transaction, committed only if the statement does not throw; the read maps at most one
 * row to a LockCounter.
 */
package com.evvelix.mlbluetoothsdk.database.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.evvelix.mlbluetoothsdk.database.entities.LockCounter;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class LockCounterDao_Impl implements LockCounterDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<LockCounter> __insertionAdapterOfLockCounter;

  private final EntityDeletionOrUpdateAdapter<LockCounter> __updateAdapterOfLockCounter;

  // One compiled UPDATE shared across calls; each call acquires it and must release it afterwards
  // so later calls can reuse it.
  private final SharedSQLiteStatement __preparedStmtOfUpdateLockCounterForDeviceId;

  public LockCounterDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLockCounter = new LockCounterInsertAdapter(__db);
    this.__updateAdapterOfLockCounter = new LockCounterUpdateAdapter(__db);
    this.__preparedStmtOfUpdateLockCounterForDeviceId = new LockCounterUpdateStatement(__db);
  }

  // No type converters are needed because every LockCounter column is an int, long or String.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insertLockCounter(final LockCounter lockCounter) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfLockCounter.insert(lockCounter);
      // Reached only if insert does not throw; endTransaction then commits, and otherwise rolls
      // the insert back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateLockCounter(final LockCounter lockCounter) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle matches rows on id; a counter whose id has no row changes nothing, and the returned
      // row count is ignored.
      __updateAdapterOfLockCounter.handle(lockCounter);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateLockCounterForDeviceId(final String deviceId, final int auditTrailCounter,
      final long lastCheckedTimestamp) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateLockCounterForDeviceId.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, auditTrailCounter);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, lastCheckedTimestamp);
    _argIndex = 3;
    if (deviceId == null) {
      // A null deviceId binds NULL, and deviceId = NULL matches no row in SQL, so the call then
      // updates nothing.
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, deviceId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released in finally so the shared statement goes back even when the update throws.
      __preparedStmtOfUpdateLockCounterForDeviceId.release(_stmt);
    }
  }

  @Override
  public LockCounter getCounterForDevice(final String deviceId) {
    // LIKE compares ASCII letters case-insensitively and treats % and _ in deviceId as wildcards,
    // so more than one row can match.
    final String _sql = "SELECT * FROM LockCounter WHERE deviceId LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (deviceId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, deviceId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
      final int _cursorIndexOfAuditTrailCounter = CursorUtil.getColumnIndexOrThrow(_cursor, "auditTrailCounter");
      final int _cursorIndexOfLastCheckedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "lastCheckedDate");
      final LockCounter _result;
      // Only the first row is used; with no match the method returns null rather than an empty
      // LockCounter.
      if (_cursor.moveToFirst()) {
        _result = new LockCounter();
        _result.id = _cursor.getInt(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfDeviceId)) {
          _result.deviceId = null;
        } else {
          _result.deviceId = _cursor.getString(_cursorIndexOfDeviceId);
        }
        _result.auditTrailCounter = _cursor.getInt(_cursorIndexOfAuditTrailCounter);
        _result.lastCheckedDate = _cursor.getLong(_cursorIndexOfLastCheckedDate);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}

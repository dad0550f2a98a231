/*
 * Runs the AuditEntry queries against a RoomDatabase. The constructor builds an insertion adapter,
 * a deletion adapter and a reusable per-device delete statement, all bound to the same database.
 * Each write method wraps its statement in a transaction that commits only if the statement
 * finishes without throwing. The read methods bind arguments into a pooled query and walk the
 * cursor row by row into new AuditEntry objects. They close the cursor and release the query in a
 * finally block. Nothing is cached, so every call reaches the database.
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

import com.evvelix.mlbluetoothsdk.database.entities.AuditEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AuditEntryDao_Impl implements AuditEntryDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<AuditEntry> __insertionAdapterOfAuditEntry;

  private final EntityDeletionOrUpdateAdapter<AuditEntry> __deletionAdapterOfAuditEntry;

  private final SharedSQLiteStatement __preparedStmtOfDeleteEntriesForDevice;

  public AuditEntryDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAuditEntry = new AuditEntryInsertionAdapter(__db);
    this.__deletionAdapterOfAuditEntry = new AuditEntryDeletionAdapter(__db);
    this.__preparedStmtOfDeleteEntriesForDevice = new DeleteAuditEntriesByDeviceStatement(__db);
  }

  /**
   * Lists the type converters this DAO needs; it is empty because every AuditEntry column maps to
   * a plain SQLite type.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insertAll(final List<AuditEntry> entryList) {
    // Checks that the caller is not inside a suspending transaction before the blocking write
    // starts.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All rows go in under one transaction: if any row throws, endTransaction runs without the
      // success flag and the whole batch is rolled back. An empty list commits with no change.
      __insertionAdapterOfAuditEntry.insert(entryList);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final AuditEntry entry) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Deletes the row matching the entry's deviceId, deviceLogCounter and firmwareCounter; the
      // entry's other fields are ignored, and a missing row is not an error.
      __deletionAdapterOfAuditEntry.handle(entry);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteEntriesForDevice(final String deviceId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteEntriesForDevice.acquire();
    int _argIndex = 1;
    // A null deviceId binds SQL NULL, and since deviceId = NULL is never true, nothing is deleted.
    if (deviceId == null) {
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
      // Releasing in finally returns the shared statement even if the delete throws, so later
      // calls can reuse it.
      __preparedStmtOfDeleteEntriesForDevice.release(_stmt);
    }
  }

  @Override
  public List<AuditEntry> getAllEntries() {
    final String _sql = "SELECT * FROM AuditEntry";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // false means the cursor is not copied into memory first; null passes no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once by name before the loop; a missing column throws here
      // instead of filling the wrong field.
      final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
      final int _cursorIndexOfDeviceLogCounter = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceLogCounter");
      final int _cursorIndexOfFirmwareCounter = CursorUtil.getColumnIndexOrThrow(_cursor, "firmwareCounter");
      final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "eventId");
      final int _cursorIndexOfEventData = CursorUtil.getColumnIndexOrThrow(_cursor, "eventData");
      final int _cursorIndexOfRegion = CursorUtil.getColumnIndexOrThrow(_cursor, "region");
      // Sized from the row count so the list does not grow while filling; an empty table gives an
      // empty list, never null.
      final List<AuditEntry> _result = new ArrayList<AuditEntry>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final AuditEntry _item;
        _item = new AuditEntry();
        final String _tmpDeviceId;
        if (_cursor.isNull(_cursorIndexOfDeviceId)) {
          _tmpDeviceId = null;
        } else {
          _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
        }
        _item.deviceId = _tmpDeviceId;
        _item.deviceLogCounter = _cursor.getInt(_cursorIndexOfDeviceLogCounter);
        _item.firmwareCounter = _cursor.getInt(_cursorIndexOfFirmwareCounter);
        final byte _tmpEventId;
        // The column is read as a short and narrowed to a byte, which keeps the low eight bits: a
        // stored -56 comes back as -56, and a stored 200 would also come back as -56.
        _tmpEventId = (byte) _cursor.getShort(_cursorIndexOfEventId);
        _item.eventId = _tmpEventId;
        final byte[] _tmpEventData;
        if (_cursor.isNull(_cursorIndexOfEventData)) {
          _tmpEventData = null;
        } else {
          _tmpEventData = _cursor.getBlob(_cursorIndexOfEventData);
        }
        _item.eventData = _tmpEventData;
        final String _tmpRegion;
        if (_cursor.isNull(_cursorIndexOfRegion)) {
          _tmpRegion = null;
        } else {
          _tmpRegion = _cursor.getString(_cursorIndexOfRegion);
        }
        _item.region = _tmpRegion;
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the query happen even when mapping throws, which returns
      // the query object to its shared pool.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<String> getDeviceIdList() {
    final String _sql = "SELECT DISTINCT deviceId FROM AuditEntry";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final String _item;
        // Column 0 is the only column the DISTINCT query returns; rows without a deviceId show up
        // once, as a single null entry.
        if (_cursor.isNull(0)) {
          _item = null;
        } else {
          _item = _cursor.getString(0);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<AuditEntry> getEntriesForDevice(final String deviceId) {
    final String _sql = "SELECT * FROM AuditEntry WHERE AuditEntry.deviceId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Binding null makes the WHERE clause compare with NULL, which matches no row, so the result
    // is an empty list.
    if (deviceId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, deviceId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
      final int _cursorIndexOfDeviceLogCounter = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceLogCounter");
      final int _cursorIndexOfFirmwareCounter = CursorUtil.getColumnIndexOrThrow(_cursor, "firmwareCounter");
      final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "eventId");
      final int _cursorIndexOfEventData = CursorUtil.getColumnIndexOrThrow(_cursor, "eventData");
      final int _cursorIndexOfRegion = CursorUtil.getColumnIndexOrThrow(_cursor, "region");
      final List<AuditEntry> _result = new ArrayList<AuditEntry>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final AuditEntry _item;
        _item = new AuditEntry();
        final String _tmpDeviceId;
        if (_cursor.isNull(_cursorIndexOfDeviceId)) {
          _tmpDeviceId = null;
        } else {
          _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
        }
        _item.deviceId = _tmpDeviceId;
        _item.deviceLogCounter = _cursor.getInt(_cursorIndexOfDeviceLogCounter);
        _item.firmwareCounter = _cursor.getInt(_cursorIndexOfFirmwareCounter);
        final byte _tmpEventId;
        _tmpEventId = (byte) _cursor.getShort(_cursorIndexOfEventId);
        _item.eventId = _tmpEventId;
        final byte[] _tmpEventData;
        if (_cursor.isNull(_cursorIndexOfEventData)) {
          _tmpEventData = null;
        } else {
          _tmpEventData = _cursor.getBlob(_cursorIndexOfEventData);
        }
        _item.eventData = _tmpEventData;
        final String _tmpRegion;
        if (_cursor.isNull(_cursorIndexOfRegion)) {
          _tmpRegion = null;
        } else {
          _tmpRegion = _cursor.getString(_cursorIndexOfRegion);
        }
        _item.region = _tmpRegion;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}

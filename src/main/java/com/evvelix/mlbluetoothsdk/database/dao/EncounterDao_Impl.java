/*
 * Runs the Encounter queries against a RoomDatabase through an insertion adapter, a deletion
 * adapter and a shared per-device delete statement, all created once in the constructor. Each
 * write runs in its own transaction, committed only when no exception occurs. getAllEncounters
 * maps every cursor row into a new Encounter and closes the cursor and releases the query in a
 * finally block.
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

import com.evvelix.mlbluetoothsdk.database.entities.Encounter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class EncounterDao_Impl implements EncounterDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Encounter> __insertionAdapterOfEncounter;

  private final EntityDeletionOrUpdateAdapter<Encounter> __deletionAdapterOfEncounter;

  private final SharedSQLiteStatement __preparedStmtOfDeleteForId;

  public EncounterDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEncounter = new EncounterInsertionAdapter(__db);
    this.__deletionAdapterOfEncounter = new EncounterDeletionAdapter(__db);
    this.__preparedStmtOfDeleteForId = new DeleteEncounterByDeviceStatement(__db);
  }

  /**
   * Empty because every Encounter column maps to a plain SQLite type without a converter.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insertEncounter(final Encounter encounter) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // A single insert inside a transaction; an id clash throws a constraint exception, and
      // endTransaction then rolls back because success was never set.
      __insertionAdapterOfEncounter.insert(encounter);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Encounter encounter) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Matches on id alone; the other fields of the passed Encounter play no part.
      __deletionAdapterOfEncounter.handle(encounter);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteForId(final String deviceId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteForId.acquire();
    int _argIndex = 1;
    // Null binds SQL NULL, which equals nothing, so no rows are removed.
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
      // Released in finally so the shared statement is handed back even when the delete throws.
      __preparedStmtOfDeleteForId.release(_stmt);
    }
  }

  @Override
  public List<Encounter> getAllEncounters() {
    final String _sql = "SELECT * FROM Encounter";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Queries without copying the cursor first and without a cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Indices are resolved by name once; a renamed or missing column makes the query throw here.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfBatteryLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "batteryLevel");
      final int _cursorIndexOfEncounteredOn = CursorUtil.getColumnIndexOrThrow(_cursor, "encounteredOn");
      final int _cursorIndexOfRegion = CursorUtil.getColumnIndexOrThrow(_cursor, "region");
      // Presized to the row count; an empty table returns an empty list.
      final List<Encounter> _result = new ArrayList<Encounter>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Encounter _item;
        _item = new Encounter();
        // Primitive fields are read directly, while the String columns get an isNull check, since
        // only objects can hold null.
        _item.id = _cursor.getInt(_cursorIndexOfId);
        final String _tmpDeviceId;
        if (_cursor.isNull(_cursorIndexOfDeviceId)) {
          _tmpDeviceId = null;
        } else {
          _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
        }
        _item.deviceId = _tmpDeviceId;
        _item.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
        _item.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
        _item.batteryLevel = _cursor.getInt(_cursorIndexOfBatteryLevel);
        final String _tmpEncounteredOn;
        if (_cursor.isNull(_cursorIndexOfEncounteredOn)) {
          _tmpEncounteredOn = null;
        } else {
          _tmpEncounteredOn = _cursor.getString(_cursorIndexOfEncounteredOn);
        }
        _item.encounteredOn = _tmpEncounteredOn;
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
      // Cleanup in finally runs whether mapping succeeds or throws.
      _cursor.close();
      _statement.release();
    }
  }
}

/*
 * Supplies the insert statement and bindings for one Encounter, aborting on a key clash.
 */
package com.evvelix.mlbluetoothsdk.database.dao;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.evvelix.mlbluetoothsdk.database.entities.Encounter;

class EncounterInsertionAdapter extends EntityInsertionAdapter<Encounter> {
  public EncounterInsertionAdapter(RoomDatabase database) {
    super(database);
  }

  @Override
  public String createQuery() {
    // nullif(?, 0) turns an id of 0 into NULL so that SQLite picks the row id: id 0 gets a new id,
    // while id 7 is stored as 7 and fails if 7 already exists.
    return "INSERT OR ABORT INTO `Encounter` (`id`,`deviceId`,`longitude`,`latitude`,`batteryLevel`,`encounteredOn`,`region`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
  }

  @Override
  public void bind(SupportSQLiteStatement stmt, Encounter value) {
    stmt.bindLong(1, value.id);
    if (value.deviceId == null) {
      stmt.bindNull(2);
    } else {
      stmt.bindString(2, value.deviceId);
    }
    stmt.bindDouble(3, value.longitude);
    stmt.bindDouble(4, value.latitude);
    stmt.bindLong(5, value.batteryLevel);
    if (value.encounteredOn == null) {
      stmt.bindNull(6);
    } else {
      stmt.bindString(6, value.encounteredOn);
    }
    if (value.region == null) {
      stmt.bindNull(7);
    } else {
      stmt.bindString(7, value.region);
    }
  }
}

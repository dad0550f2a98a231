/*
 * Supplies the delete-by-id statement for one Encounter, binding the entry's id as the only
 * argument; no other field is compared.
 */
package com.evvelix.mlbluetoothsdk.database.dao;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.evvelix.mlbluetoothsdk.database.entities.Encounter;

class EncounterDeletionAdapter extends EntityDeletionOrUpdateAdapter<Encounter> {
  public EncounterDeletionAdapter(RoomDatabase database) {
    super(database);
  }

  @Override
  public String createQuery() {
    return "DELETE FROM `Encounter` WHERE `id` = ?";
  }

  @Override
  public void bind(SupportSQLiteStatement stmt, Encounter value) {
    stmt.bindLong(1, value.id);
  }
}

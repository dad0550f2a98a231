/*
 * Backs the DatabaseML Room database with three tables (AuditEntry, LockCounter, Encounter) and
 * hands out one lazily built DAO per table. When the database opens, the delegate in
 * createOpenHelper either creates the tables and records the identity hash, or validates each
 * table's columns against the expected layout after a migration. onOpen keeps the opened database
 * and starts the invalidation tracker, whose table list matches the created tables so observers
 * learn of writes. The DAO getters share a lock on this instance, and clearAllTables empties all
 * three tables in one transaction.
 */
package com.evvelix.mlbluetoothsdk.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.evvelix.mlbluetoothsdk.database.dao.AuditEntryDao;
import com.evvelix.mlbluetoothsdk.database.dao.AuditEntryDao_Impl;
import com.evvelix.mlbluetoothsdk.database.dao.EncounterDao;
import com.evvelix.mlbluetoothsdk.database.dao.EncounterDao_Impl;
import com.evvelix.mlbluetoothsdk.database.dao.LockCounterDao;
import com.evvelix.mlbluetoothsdk.database.dao.LockCounterDao_Impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DatabaseML_Impl extends DatabaseML {
   /**
    * Volatile so that the unlocked first read in the getter only sees a DAO another thread has
    * fully constructed; the other two DAO fields follow the same pattern.
    */
   private volatile AuditEntryDao auditEntryDao;
   private volatile EncounterDao encounterDao;
   private volatile LockCounterDao lockCounterDao;

   @Override
   protected final InvalidationTracker createInvalidationTracker() {
      // No FTS shadow tables or views exist, so both maps stay empty; the three names listed are
      // the tables whose changes the tracker reports.
      HashMap<String, String> shadowTables = new HashMap<>(0);
      HashMap<String, Set<String>> viewTables = new HashMap<>(0);
      return new InvalidationTracker(this, shadowTables, viewTables, "AuditEntry", "LockCounter", "Encounter");
   }

   @Override
   public final AuditEntryDao auditEntryDao() {
      // Fast path without locking once the DAO exists.
      if (auditEntryDao != null) {
         return auditEntryDao;
      }
      AuditEntryDao dao;
      // Rechecks under the lock so two threads that both passed the first check still create only
      // one AuditEntryDao_Impl.
      synchronized(this) {
         if (auditEntryDao == null) {
            auditEntryDao = new AuditEntryDao_Impl(this);
         }

         dao = auditEntryDao;
      }

      return dao;
   }

   @Override
   protected final SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
      // The delegate carries schema version 5; the two hash strings after it are the identity and
      // legacy hashes RoomOpenHelper compares with room_master_table to decide whether the stored
      // schema matches.
      RoomOpenHelper helper = new RoomOpenHelper(configuration, 
          new RoomOpenHelper.Delegate(5) {
             @Override
             public final void createAllTables(SupportSQLiteDatabase database) {
                // AuditEntry has no surrogate id: the composite key (deviceId, deviceLogCounter,
                // firmwareCounter) identifies an entry, so a repeated triple collides with an
                // existing row.
                database.execSQL("CREATE TABLE IF NOT EXISTS `AuditEntry` (`deviceId` TEXT NOT NULL, `deviceLogCounter` INTEGER NOT NULL, `firmwareCounter` INTEGER NOT NULL, `eventId` INTEGER NOT NULL, `eventData` BLOB, `region` TEXT, PRIMARY KEY(`deviceId`, `deviceLogCounter`, `firmwareCounter`))");
                database.execSQL("CREATE TABLE IF NOT EXISTS `LockCounter` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `deviceId` TEXT, `auditTrailCounter` INTEGER NOT NULL, `lastCheckedDate` INTEGER NOT NULL)");
                database.execSQL("CREATE TABLE IF NOT EXISTS `Encounter` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `deviceId` TEXT, `longitude` REAL NOT NULL, `latitude` REAL NOT NULL, `batteryLevel` INTEGER NOT NULL, `encounteredOn` TEXT, `region` TEXT)");
                database.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The stored hash must equal the first hash passed to RoomOpenHelper below, or the
                // next open treats the schema as changed.
                database.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '0fa97b5d254b26536239d00a9a61fb47')");
             }

             @Override
             public final void dropAllTables(SupportSQLiteDatabase database) {
                database.execSQL("DROP TABLE IF EXISTS `AuditEntry`");
                database.execSQL("DROP TABLE IF EXISTS `LockCounter`");
                database.execSQL("DROP TABLE IF EXISTS `Encounter`");
                // Destructive migration drops every table, then lets each registered callback
                // react; mCallbacks is null when none were registered.
                if (DatabaseML_Impl.this.mCallbacks != null) {
                   int size = DatabaseML_Impl.this.mCallbacks.size();

                   for(int i = 0; i < size; ++i) {
                      ((RoomDatabase.Callback)DatabaseML_Impl.this.mCallbacks.get(i)).onDestructiveMigration(database);
                   }
                }

             }

             @Override
             protected final void onCreate(SupportSQLiteDatabase database) {
                if (DatabaseML_Impl.this.mCallbacks != null) {
                   int size = DatabaseML_Impl.this.mCallbacks.size();

                   for(int i = 0; i < size; ++i) {
                      ((RoomDatabase.Callback)DatabaseML_Impl.this.mCallbacks.get(i)).onCreate(database);
                   }
                }

             }

             @Override
             public final void onOpen(SupportSQLiteDatabase database) {
                // mDatabase and the invalidation tracker are set up before user callbacks run, so
                // a callback that queries or observes tables finds both ready.
                DatabaseML_Impl.this.mDatabase = database;
                DatabaseML_Impl.this.internalInitInvalidationTracker(database);
                if (DatabaseML_Impl.this.mCallbacks != null) {
                   int size = DatabaseML_Impl.this.mCallbacks.size();

                   for(int i = 0; i < size; ++i) {
                      ((RoomDatabase.Callback)DatabaseML_Impl.this.mCallbacks.get(i)).onOpen(database);
                   }
                }

             }

             @Override
             public final void onPostMigrate(SupportSQLiteDatabase database) {
             }

             @Override
             public final void onPreMigrate(SupportSQLiteDatabase database) {
                // Removes FTS sync triggers before migration steps alter tables; onPostMigrate
                // above does nothing afterwards.
                DBUtil.dropFtsSyncTriggers(database);
             }

             // Compares the expected schema of each table with the one found in the database.
             @Override
             protected final RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase database) {
                // Each Column gives name, SQL type, not-null flag and primary-key position, where
                // 0 means outside the key; deviceId is 1, deviceLogCounter 2 and firmwareCounter
                // 3, matching the composite key order.
                HashMap<String, TableInfo.Column> auditColumns = new HashMap<>(6);
                auditColumns.put("deviceId", new TableInfo.Column("deviceId", "TEXT", true, 1, null, 1));
                auditColumns.put("deviceLogCounter", new TableInfo.Column("deviceLogCounter", "INTEGER", true, 2, null, 1));
                auditColumns.put("firmwareCounter", new TableInfo.Column("firmwareCounter", "INTEGER", true, 3, null, 1));
                auditColumns.put("eventId", new TableInfo.Column("eventId", "INTEGER", true, 0, null, 1));
                auditColumns.put("eventData", new TableInfo.Column("eventData", "BLOB", false, 0, null, 1));
                auditColumns.put("region", new TableInfo.Column("region", "TEXT", false, 0, null, 1));
                HashSet<TableInfo.ForeignKey> auditForeignKeys = new HashSet<>(0);
                HashSet<TableInfo.Index> auditIndices = new HashSet<>(0);
                TableInfo auditExpected = new TableInfo("AuditEntry", auditColumns, auditForeignKeys, auditIndices);
                // TableInfo.read describes the live table; any difference, such as a missing,
                // retyped or nullability-changed column, makes equals fail.
                TableInfo auditFound = TableInfo.read(database, "AuditEntry");
                StringBuilder message;
                if (!auditExpected.equals(auditFound)) {
                   message = new StringBuilder("AuditEntry(com.evvelix.mlbluetoothsdk.database.entities.AuditEntry).\n Expected:\n");
                   message.append(auditExpected);
                   message.append("\n Found:\n");
                   message.append(auditFound);
                   // Returns at the first mismatching table, so LockCounter and Encounter go
                   // unchecked when AuditEntry fails.
                   return new RoomOpenHelper.ValidationResult(false, message.toString());
                } else {
                   // LockCounter's id is its only key column, while deviceId may be null, matching
                   // the CREATE statement above.
                   HashMap<String, TableInfo.Column> columns = new HashMap<>(4);
                   columns.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                   columns.put("deviceId", new TableInfo.Column("deviceId", "TEXT", false, 0, null, 1));
                   columns.put("auditTrailCounter", new TableInfo.Column("auditTrailCounter", "INTEGER", true, 0, null, 1));
                   columns.put("lastCheckedDate", new TableInfo.Column("lastCheckedDate", "INTEGER", true, 0, null, 1));
                   HashSet<TableInfo.ForeignKey> counterForeignKeys = new HashSet<>(0);
                   HashSet<TableInfo.Index> counterIndices = new HashSet<>(0);
                   TableInfo counterExpected = new TableInfo("LockCounter", columns, counterForeignKeys, counterIndices);
                   TableInfo counterFound = TableInfo.read(database, "LockCounter");
                   if (!counterExpected.equals(counterFound)) {
                      message = new StringBuilder("LockCounter(com.evvelix.mlbluetoothsdk.database.entities.LockCounter).\n Expected:\n");
                      message.append(counterExpected);
                      message.append("\n Found:\n");
                      message.append(counterFound);
                      return new RoomOpenHelper.ValidationResult(false, message.toString());
                   } else {
                      // The columns map is reused for Encounter; longitude and latitude are
                      // non-null REAL, while deviceId, encounteredOn and region may be null.
                      columns = new HashMap<>(7);
                      columns.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                      columns.put("deviceId", new TableInfo.Column("deviceId", "TEXT", false, 0, null, 1));
                      columns.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0, null, 1));
                      columns.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0, null, 1));
                      columns.put("batteryLevel", new TableInfo.Column("batteryLevel", "INTEGER", true, 0, null, 1));
                      columns.put("encounteredOn", new TableInfo.Column("encounteredOn", "TEXT", false, 0, null, 1));
                      columns.put("region", new TableInfo.Column("region", "TEXT", false, 0, null, 1));
                      HashSet<TableInfo.ForeignKey> encounterForeignKeys = new HashSet<>(0);
                      HashSet<TableInfo.Index> encounterIndices = new HashSet<>(0);
                      TableInfo encounterExpected = new TableInfo("Encounter", columns, encounterForeignKeys, encounterIndices);
                      TableInfo encounterFound = TableInfo.read(database, "Encounter");
                      if (!encounterExpected.equals(encounterFound)) {
                         StringBuilder encounterMessage = new StringBuilder("Encounter(com.evvelix.mlbluetoothsdk.database.entities.Encounter).\n Expected:\n");
                         encounterMessage.append(encounterExpected);
                         encounterMessage.append("\n Found:\n");
                         encounterMessage.append(encounterFound);
                         return new RoomOpenHelper.ValidationResult(false, encounterMessage.toString());
                      } else {
                         // All three tables matched, so the passing result carries no message.
                         return new RoomOpenHelper.ValidationResult(true, null);
                      }
                   }
                }
             }
          }, "0fa97b5d254b26536239d00a9a61fb47", "cbdce840989025fae8328ff8b3aebc78");
      SupportSQLiteOpenHelper.Configuration helperConfiguration;
      // The Room helper is installed as the SQLite open callback, so creation, migration,
      // validation and opening all flow through the delegate above.
      helperConfiguration = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(helper)
                .build();
      return configuration.sqliteOpenHelperFactory.create(helperConfiguration);
   }

   @Override
   public final void clearAllTables() {
      // Rejects calls on the main thread, since the deletes, checkpoint and VACUUM below block.
      assertNotMainThread();
      SupportSQLiteDatabase database = super.getOpenHelper().getWritableDatabase();

      try {
         // All three DELETEs share one transaction, so if one throws, none of the deletions is
         // committed.
         super.beginTransaction();
         database.execSQL("DELETE FROM `AuditEntry`");
         database.execSQL("DELETE FROM `LockCounter`");
         database.execSQL("DELETE FROM `Encounter`");
         super.setTransactionSuccessful();
      } finally {
         super.endTransaction();
         // A full WAL checkpoint after the transaction pushes the deletions into the main database
         // file.
         database.query("PRAGMA wal_checkpoint(FULL)").close();
         // VACUUM cannot run inside a transaction; if the caller holds an outer transaction,
         // endTransaction only closed this level, so the vacuum is skipped.
         if (!database.inTransaction()) {
            database.execSQL("VACUUM");
         }
      }
   }

   @Override
   protected final Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
      // Maps each DAO interface to the converter classes its implementation needs, so Room can
      // check they were supplied.
      HashMap<Class<?>, List<Class<?>>> converters = new HashMap<>();
      converters.put(AuditEntryDao.class, AuditEntryDao_Impl.getRequiredConverters());
      converters.put(LockCounterDao.class, LockCounterDao_Impl.getRequiredConverters());
      converters.put(EncounterDao.class, EncounterDao_Impl.getRequiredConverters());
      return converters;
   }

   @Override
   public final EncounterDao encounterDao() {
      EncounterDao dao;
      // Same double-checked lazy creation as auditEntryDao, locking on this.
      if (encounterDao != null) {
         return encounterDao;
      } else {
         synchronized(this) {
            if (encounterDao == null) {
               encounterDao = new EncounterDao_Impl(this);
            }

            dao = encounterDao;
         }

         return dao;
      }
   }

   @Override
   public final LockCounterDao lockCounterDao() {
      LockCounterDao dao;
      // Reads the volatile field once into a local so the fast path returns that same reference.
      dao = this.lockCounterDao;
      if (dao != null) {
         return dao;
      }

      synchronized(this) {
         if (this.lockCounterDao == null) {
            this.lockCounterDao = new LockCounterDao_Impl(this);
         }

         dao = this.lockCounterDao;
      }

      return dao;
   }
}

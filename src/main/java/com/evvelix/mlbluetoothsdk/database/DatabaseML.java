/*
 * Defines the Room database for audit entries, lock counters and encounters at schema version 5,
 * and keeps one shared instance. getDb builds it on the first call with the migrations below, and
 * getInstance gives package code that same instance without a Context. Room chains migrations, so
 * a version 1 database runs 1 to 2, 2 to 4, then 4 to 5. A start version with no path, such as 3,
 * falls back to dropping and recreating all tables.
 */
package com.evvelix.mlbluetoothsdk.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.evvelix.mlbluetoothsdk.database.dao.AuditEntryDao;
import com.evvelix.mlbluetoothsdk.database.dao.EncounterDao;
import com.evvelix.mlbluetoothsdk.database.dao.LockCounterDao;
import com.evvelix.mlbluetoothsdk.database.entities.AuditEntry;
import com.evvelix.mlbluetoothsdk.database.entities.Encounter;
import com.evvelix.mlbluetoothsdk.database.entities.LockCounter;

@Database(entities = {AuditEntry.class, LockCounter.class, Encounter.class},
        version = 5, exportSchema = false)
public abstract class DatabaseML extends RoomDatabase {
    public abstract AuditEntryDao auditEntryDao();

    public abstract LockCounterDao lockCounterDao();

    public abstract EncounterDao encounterDao();


    // Null until getDb runs, and null again after destroyInstance; getInstance returns it as is.
    private static DatabaseML instance;

    /**
     * This method can be used to cleanly dispose the singleton.
     */
    public static void destroyInstance() {
        instance = null;
    }

    public static DatabaseML getDb(Context context) {
        if (instance == null) {
            // The Context is used only on the first call, and later calls return the existing
            // instance whatever context they pass.
            instance = Room.databaseBuilder(context, DatabaseML.class, "dataML.zad").addMigrations(migration1To2, migration2To4, migration4To5).fallbackToDestructiveMigration().build();
        }
        return instance;
    }

    static DatabaseML getInstance() {
        return instance;
    }

    private static final Migration migration1To2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // All audit rows are deleted first, so no existing row is left holding the 0 defaults
            // of the new counter columns.
            database.execSQL("DELETE FROM AuditEntry");
            database.execSQL("ALTER TABLE AuditEntry ADD COLUMN firmwareCounter INTEGER NOT NULL DEFAULT 0");
            database.execSQL("ALTER TABLE AuditEntry ADD COLUMN deviceLogCounter INTEGER NOT NULL DEFAULT 0");
            database.execSQL("CREATE TABLE Encounter (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, deviceId TEXT, longitude REAL NOT NULL DEFAULT 0, latitude REAL NOT NULL DEFAULT 0, batteryLevel INTEGER NOT NULL DEFAULT 0,encounteredOn TEXT)");
        }
    };

    private static final Migration migration2To4 = new Migration(2, 4) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // The audit table is dropped and recreated with a composite key of device id, log
            // counter and firmware counter, so audit data from version 2 is lost.
            database.execSQL("DROP TABLE IF EXISTS AuditEntry");
            database.execSQL("CREATE TABLE IF NOT EXISTS `AuditEntry` (`deviceId` TEXT NOT NULL, `deviceLogCounter` INTEGER NOT NULL, `firmwareCounter` INTEGER NOT NULL, `eventId` INTEGER NOT NULL, `eventData` BLOB, PRIMARY KEY(`deviceId`, `deviceLogCounter`, `firmwareCounter`))");
        }
    };

    private static final Migration migration4To5 = new Migration(4, 5) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // The new region columns are nullable, so existing rows get null.
            database.execSQL("ALTER TABLE Encounter ADD COLUMN `region` TEXT;");
            database.execSQL("ALTER TABLE AuditEntry ADD COLUMN `region` TEXT;");
        }
    };
}

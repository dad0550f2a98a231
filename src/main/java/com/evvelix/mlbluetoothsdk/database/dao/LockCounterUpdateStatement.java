/*
 * Supplies the SQL for the shared statement that sets the audit-trail counter and last-checked
 * time of rows whose deviceId matches exactly.
 */
package com.evvelix.mlbluetoothsdk.database.dao;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

class LockCounterUpdateStatement extends SharedSQLiteStatement {
    LockCounterUpdateStatement(final RoomDatabase __db) {
        super(__db);
    }

    @Override
    public String createQuery() {
        final String _query = "UPDATE LockCounter SET auditTrailCounter=?, lastCheckedDate = ? WHERE deviceId = ? ";
        return _query;
    }
}

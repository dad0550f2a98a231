/*
 * Wraps the audit entry table of the Room database behind static calls that do their database work
 * in AsyncJob background steps. Query results go to the callback in the job's finish step, while
 * deletes and inserts return nothing. Every call reaches the database through
 * DatabaseML.getInstance(), so DatabaseML.getDb must have been called first or the background work
 * meets a null instance.
 */
package com.evvelix.mlbluetoothsdk.database;

import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.database.entities.AuditEntry;
import com.evvelix.mlbluetoothsdk.utility.AsyncJob;

import java.util.List;

public
class AuditEntryData
{
    /**
     * All three deliver helpers pass a null error, so callbacks get no error path from this class.
     */
    private static
    void deliverAllEntries( final MLCommandCallback callback, final List entries ) {
        callback.result( entries, null );
    }

    private static
    void deliverDeviceEntries( final MLCommandCallback callback, final List entries ) {
        callback.result( entries, null );
    }

    private static
    void deliverDeviceIds( final MLCommandCallback callback, final List deviceIds ) {
        callback.result( deviceIds, null );
    }

    /**
     * Fire-and-forget: the caller gets no signal when the delete finishes or fails.
     */
    public static
    void deleteAuditEntry( final AuditEntry entry ) {
        AsyncJob.doInBackground( () -> {
            removeEntry( entry );
        } );
    }

    public static
    void getAllEntries( final MLCommandCallback<List<AuditEntry>> callback ) {
        new AsyncJob.AsyncJobBuilder<List<AuditEntry>>()
                .doInBackground( () -> {
                    return queryAllEntries();
                } )
                .doWhenFinished( returnedEntries -> {
                    deliverAllEntries( callback, returnedEntries );
                } )
                .create()
                .start();
    }

    public static
    void getDistinctDevices( final MLCommandCallback<List<String>> callback ) {
        new AsyncJob.AsyncJobBuilder<List<String>>()
                .doInBackground( () -> {
                    return queryDeviceIds();
                } )
                .doWhenFinished( returnedDeviceIds -> {
                    deliverDeviceIds( callback, returnedDeviceIds );
                } )
                .create()
                .start();
    }

    /**
     * deviceId is captured by the lambda and passed unchanged to the DAO query in the background
     * step.
     */
    public static
    void getEntriesForDevice( final String deviceId, final MLCommandCallback<List<AuditEntry>> callback ) {
        new AsyncJob.AsyncJobBuilder<List<AuditEntry>>()
                .doInBackground( () -> {
                    return queryEntriesForDevice( deviceId );
                } )
                .doWhenFinished( entries -> {
                    deliverDeviceEntries( callback, entries );
                } )
                .create()
                .start();
    }

    public static
    void insertEntries( final List<AuditEntry> entries ) {
        // A null list returns at once without starting a background job, but an empty list is
        // still passed to insertAll.
        if ( entries == null ) {
            return;
        }
        AsyncJob.doInBackground( () -> {
            saveEntries( entries );
        } );
    }

    private static
    List<AuditEntry> queryAllEntries() {
        return DatabaseML.getInstance().auditEntryDao().getAllEntries();
    }

    private static
    List<AuditEntry> queryEntriesForDevice(final String deviceId) {
        return DatabaseML.getInstance().auditEntryDao().getEntriesForDevice( deviceId );
    }

    private static
    List<String> queryDeviceIds() {
        return DatabaseML.getInstance().auditEntryDao().getDeviceIdList();
    }

    private static
    void removeEntry( final AuditEntry entry ) {
        DatabaseML.getInstance().auditEntryDao().delete( entry );
    }

    private static
    void saveEntries( final List<AuditEntry> entries ) {
        DatabaseML.getInstance().auditEntryDao().insertAll( entries );
    }
}

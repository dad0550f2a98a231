package com.evvelix.mlbluetoothsdk.security;

import com.evvelix.mlbluetoothsdk.Interfaces.IMLLockScannerDelegate;
import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.database.AuditEntryData;
import com.evvelix.mlbluetoothsdk.database.EncounterData;

import java.util.Date;

/**
 * Audit Trail Uploader class
 */
public final class AuditTrailUploader
{

    //region Components

    private static Date lastRun = new Date(0);

    /**
     * Calls that start within 400 ms of the previous accepted run return without doing anything.
     * lastRun starts at the epoch, so the first call always runs.
     */
    private static long minIntervalMs = 400;

    //endregion Components

    AuditTrailUploader()
    {
    }

    //region Public Methods

    /**
     * Uploads the stored audit trail and encounters, retrying on failure. Calls made within
     * the minimum interval of the previous run are ignored.
     *
     * @param counter    The current attempt number
     * @param retryCount The highest attempt number that is still retried
     * @param delegate   The lock scanner delegate
     */
    public static void upload(int counter, int retryCount, IMLLockScannerDelegate delegate)
    {
        Date currentDate = new Date();

        // Retries pass through this same check, so a retry triggered within 400 ms of the run it
        // follows is ignored.
        if ((currentDate.getTime() - lastRun.getTime()) < minIntervalMs) {
            return;
        }

        // The interval counts from when a run starts, not from when its uploads finish.
        lastRun = currentDate;

        // With upload(0, 2, d), failures retry with counters 1 and 2; a failure on counter 2 gives
        // 3 > 2 and the chain stops.
        final int nextCounter = counter + 1;

        // Audit and encounter uploads share this callback, so each failure either path reports can
        // start its own retry.
        MLCommandCallback<String> retryCallback = (response, e) ->
        {
            retryAfterFailure(nextCounter, retryCount, delegate, response, e);
        };

        DeviceListCallback deviceListCallback = new DeviceListCallback(delegate, retryCallback);

        AuditEntryData.getDistinctDevices(deviceListCallback);

        EncounterData.getEncounters(new EncounterCallback(delegate, retryCallback));
    }

    /**
     * Runs without the interval check or retries. The shown callbacks invoke the given callback
     * only with a failure, never on success.
     */
    public static void uploadAll(IMLLockScannerDelegate delegate, MLCommandCallback<String> callback)
    {
        DeviceListCallback deviceListCallback = new DeviceListCallback(delegate, callback);

        AuditEntryData.getDistinctDevices(deviceListCallback);

        EncounterData.getEncounters(new EncounterCallback(delegate, callback));
    }

    //endregion Public Methods

    //region Private Methods

    private static void retryAfterFailure(int counter, int retryCount, IMLLockScannerDelegate delegate,
                                          String response, Exception e)
    {
        // A null error ends the chain, and the response is not used.
        if (e != null) {
            if (counter <= retryCount) {
                upload(counter, retryCount, delegate);
                return;
            }
        }
    }

    //endregion Private Methods
}

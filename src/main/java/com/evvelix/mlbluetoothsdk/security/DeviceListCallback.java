/*
 * Receives the ids of devices with stored audit entries and requests each device's entries,
 * handing them to an AuditEntriesCallback. With a null delegate nothing is requested, and the
 * callback gets one plain Exception per device id.
 */
package com.evvelix.mlbluetoothsdk.security;

import com.evvelix.mlbluetoothsdk.Interfaces.IMLLockScannerDelegate;
import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.database.AuditEntryData;

import java.util.List;

final class DeviceListCallback implements MLCommandCallback
{
    //region Components

    private IMLLockScannerDelegate delegate;

    /**
     * Shared by every AuditEntriesCallback made here, so it can be called once per failing device
     * or batch.
     */
    private MLCommandCallback callback;

    //endregion Components

    DeviceListCallback(IMLLockScannerDelegate delegate, MLCommandCallback callback)
    {
        this.delegate = delegate;

        this.callback = callback;
    }

    @Override
    public final void result(Object obj, Exception ex)
    {
        List<String> deviceIds = (List<String>) obj;

        for (String deviceId : deviceIds) {
            if (delegate == null) {
                callback.result(null, new Exception());
                continue;
            }

            AuditEntriesCallback auditEntriesCallback = new AuditEntriesCallback(callback, delegate, deviceId);

            AuditEntryData.getEntriesForDevice(deviceId, auditEntriesCallback);
        }
    }
}

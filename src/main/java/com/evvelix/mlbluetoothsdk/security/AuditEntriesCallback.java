/*
 * Turns the stored audit entries of one device into telemetry uploads. Entries are split into
 * batches, a region is picked for the whole list, and each batch becomes a DeviceAuditTrail sent
 * with its own AuditUploadCallback, which deletes that batch on success. A lookup error, or
 * finding no region in either the entries or the device's product, goes to the wrapped callback.
 * An empty list returns without calling it.
 */
package com.evvelix.mlbluetoothsdk.security;

import android.util.Base64;

import com.evvelix.mlbluetoothsdk.Interfaces.IMLLockScannerDelegate;
import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.database.entities.AuditEntry;
import com.evvelix.mlbluetoothsdk.enums.MLRegion;
import com.evvelix.mlbluetoothsdk.online.VETelemetryClient;
import com.evvelix.mlbluetoothsdk.online.models.DeviceAuditEvent;
import com.evvelix.mlbluetoothsdk.online.models.DeviceAuditTrail;

import java.util.ArrayList;
import java.util.List;

final class AuditEntriesCallback implements MLCommandCallback
{
    /**
     * Package-private so AuditUploadCallback can report a failed batch upload through it.
     */
    MLCommandCallback callback;

    private IMLLockScannerDelegate delegate;

    private String deviceId;

    AuditEntriesCallback(MLCommandCallback callback, IMLLockScannerDelegate delegate, String deviceId)
    {
        this.callback = callback;

        this.delegate = delegate;

        this.deviceId = deviceId;
    }

    @Override
    public final void result(Object obj, Exception ex)
    {
        List<AuditEntry> auditEntries = (List<AuditEntry>) obj;

        if (ex != null) {
            callback.result(null, ex);
            return;
        }

        if (auditEntries.size() == 0) {
            return;
        }

        // Read once per device; the product is the region fallback and is handed to every batch's
        // upload callback.
        MLProduct product = delegate.productForDevice(deviceId);

        List<List<AuditEntry>> filteredItems = new ArrayList<List<AuditEntry>>();

        List<AuditEntry> holdingList = new ArrayList<AuditEntry>();

        // Batch consecutive entries sharing a firmware counter, at most 250 per batch
        for (int i = 0; i < auditEntries.size(); ++i) {
            if (holdingList.isEmpty()) {
                holdingList.add(auditEntries.get(i));
            } else if (holdingList.size() > 249) {
                filteredItems.add(new ArrayList<AuditEntry>(holdingList));
                holdingList.clear();
                holdingList.add(auditEntries.get(i));
            } else if (auditEntries.get(i).firmwareCounter == holdingList.get(0).firmwareCounter) {
                holdingList.add(auditEntries.get(i));
            } else {
                filteredItems.add(new ArrayList<AuditEntry>(holdingList));
                holdingList.clear();
                holdingList.add(auditEntries.get(i));
            }
        }

        if (holdingList.size() > 0) {
            filteredItems.add(new ArrayList<AuditEntry>(holdingList));
        }

        MLRegion region = null;

        // The first entry whose region string parses wins; later entries are not read.
        for (AuditEntry entry : auditEntries) {
            region = MLRegion.fromString(entry.region);

            if (region != null) {
                break;
            }
        }

        if (region == null) {
            if (product == null) {
                callback.result(null, new Exception());
                return;
            } else {
                region = product.region;
            }
        }

        for (List<AuditEntry> entries : filteredItems) {
            DeviceAuditTrail auditTrail = new DeviceAuditTrail();
            // Device id and first log counter are taken from the batch's first entry.
            auditTrail.deviceIdentifier = entries.get(0).deviceId;
            auditTrail.firstEventIndex = entries.get(0).deviceLogCounter;

            List<DeviceAuditEvent> deviceAuditEvents = new ArrayList<DeviceAuditEvent>();

            for (AuditEntry entry : entries) {
                DeviceAuditEvent auditEvent = new DeviceAuditEvent();
                auditEvent.firmwareCounter = entry.firmwareCounter;
                auditEvent.deviceLogCounter = entry.deviceLogCounter;
                auditEvent.auditEventType = entry.eventId;
                // Length is of the raw bytes, counted before Base64 encoding; NO_WRAP keeps the
                // encoded text on one line.
                auditEvent.auditEventDataLength = entry.eventData.length;
                auditEvent.auditEventData = Base64.encodeToString(entry.eventData, Base64.NO_WRAP);

                deviceAuditEvents.add(auditEvent);
            }

            auditTrail.deviceAuditEvents = new DeviceAuditEvent[deviceAuditEvents.size()];
            auditTrail.deviceAuditEvents = deviceAuditEvents.toArray(auditTrail.deviceAuditEvents);

            if (entries.size() > 0) {
                VETelemetryClient veTelemetryClient = VETelemetryClient.getClient();
                // Each batch is sent on its own, so a failed batch leaves only its own entries
                // stored.
                veTelemetryClient.sendAuditTrail(region, auditTrail, new AuditUploadCallback(this, entries, product));
            }
        }
    }
}

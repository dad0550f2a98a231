/*
 * Coordinates reading a product's audit trail over Bluetooth and passing it on. readAndSendTrail
 * queues an event count read; EventIndexCallback and TrailReadCallback then read batches, each
 * appended to pendingTrail and handed to sendTrail, which reports the entries to the product
 * delegate and uploads them through VETelemetryClient. The callbacks keep their progress in this
 * manager's nextEventIndex, lastEventIndex and pendingTrail, so these fields carry state between
 * the queued commands.
 */
package com.evvelix.mlbluetoothsdk.producttools;

import android.util.Base64;

import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.commands.ReadAuditTrailEventIndex;
import com.evvelix.mlbluetoothsdk.database.entities.AuditEntry;
import com.evvelix.mlbluetoothsdk.enums.CommandType;
import com.evvelix.mlbluetoothsdk.errors.MLCommandNotAvailableError;
import com.evvelix.mlbluetoothsdk.license.LicenseManager;
import com.evvelix.mlbluetoothsdk.models.audittrail.AuditTrail;
import com.evvelix.mlbluetoothsdk.models.audittrail.IAuditTrailEntry;
import com.evvelix.mlbluetoothsdk.models.audittrail.MLAuditTrailEntry;
import com.evvelix.mlbluetoothsdk.online.VETelemetryClient;
import com.evvelix.mlbluetoothsdk.online.models.DeviceAuditEvent;
import com.evvelix.mlbluetoothsdk.online.models.DeviceAuditTrail;

import java.util.ArrayList;
import java.util.List;

public class ProductAuditTrailManager {

    ProductManager productManager;
    /**
     * Index of the next event to read; TrailReadCallback resyncs it to each batch's first index
     * and advances it by the batch size.
     */
    int nextEventIndex;
    /**
     * Newest event index on the device, the reported count minus one; reading continues while
     * nextEventIndex is below it.
     */
    int lastEventIndex;
    /**
     * Entries of the current batch; ClearAndReportCallback and ContinueReadCallback empty it after
     * each send.
     */
    AuditTrail pendingTrail = new AuditTrail();
    ProductAuditTrailManager(ProductManager productManager) {
        this.productManager = productManager;
    }

    // Converts the trail for upload, reports it to the delegate and sends it; the callback runs once sent.
    static void sendTrail(ProductAuditTrailManager manager, String deviceIdentifier, int firmwareCounter,
            int firstEventIndex, AuditTrail trail, MLCommandCallback callback) {
        DeviceAuditTrail deviceTrail;
        // A trail without an entry list yields no upload, and then neither the delegate, the
        // upload nor the callback is reached.
        if (trail.entries == null) {
            deviceTrail = null;
        } else {
            deviceTrail = new DeviceAuditTrail();
            deviceTrail.deviceIdentifier = deviceIdentifier;
            deviceTrail.firstEventIndex = firstEventIndex;
            List<DeviceAuditEvent> events = new ArrayList<>();
            // Events are numbered consecutively from firstEventIndex, e.g. 6, 7 and 8 for a batch
            // of three starting at 6.
            int logCounter = firstEventIndex;
            for (IAuditTrailEntry entry : trail.entries) {
                DeviceAuditEvent event = new DeviceAuditEvent();
                event.firmwareCounter = firmwareCounter;
                event.deviceLogCounter = logCounter;
                event.auditEventType = entry.getEventId();
                event.auditEventDataLength = entry.getBytes().length;
                // NO_WRAP keeps the Base64 text on one line with no line breaks.
                event.auditEventData = Base64.encodeToString(entry.getBytes(), Base64.NO_WRAP);
                events.add(event);
                logCounter++;
            }
            deviceTrail.deviceAuditEvents = events.toArray(new DeviceAuditEvent[events.size()]);
        }
        // The upload callback gets this copy rather than the live pending trail, whose entries the
        // cascaded callback clears as soon as it runs.
        AuditTrail returnTrail = trail.copy();
        if (deviceTrail != null) {
            deliverEntries(returnTrail, firmwareCounter, models -> manager.notifyReadEntries(models));
            VETelemetryClient.getClient().sendAuditTrail(manager.productManager.product.region, deviceTrail,
                    new EntriesUploadCallback(manager, returnTrail, firmwareCounter, firstEventIndex));

            // The callback is called right after sendAuditTrail returns, not from
            // EntriesUploadCallback, so the next read or final report does not depend on the
            // upload reply.
            callback.result("Complete", null);
        }
    }

    // Builds database entries for the trail, numbered from deviceLogCounter on.
    static List<AuditEntry> toAuditEntries(ProductAuditTrailManager manager, AuditTrail trail, int firmwareCounter,
            int deviceLogCounter) {
        // No entry list gives null rather than an empty list.
        if (trail.entries == null) {
            return null;
        }
        List<AuditEntry> entries = new ArrayList<>();
        for (IAuditTrailEntry entry : trail.entries) {
            AuditEntry auditEntry = new AuditEntry();
            auditEntry.deviceId = manager.productManager.product.deviceId;
            auditEntry.eventId = entry.getEventId();
            auditEntry.eventData = entry.getBytes();
            auditEntry.firmwareCounter = firmwareCounter;
            auditEntry.deviceLogCounter = deviceLogCounter;
            auditEntry.region = manager.productManager.product.region.getValue();
            entries.add(auditEntry);
            deviceLogCounter++;
        }
        return entries;
    }

    private void notifyReadEntries(MLAuditTrailEntry[] models) {
        productManager.product.delegate.didReadAuditEntries(productManager.product, models);
    }

    /**
     * firstEventIndex is the last index already handled, or 0 to start at the beginning; in boot
     * loader mode the error goes straight to EventIndexCallback, which then ends without calling
     * callback.
     */
    public void readAndSendTrail(int firmwareCounter, int firstEventIndex, MLCommandCallback<Integer> callback) {
        this.nextEventIndex = firstEventIndex;
        MLCommandCallback readEventIndexCallback = new EventIndexCallback(this, firstEventIndex, firmwareCounter, callback);
        if (productManager.product.inBootLoaderMode) {
            readEventIndexCallback.result(null, new MLCommandNotAvailableError());
        } else {
            productManager.queueCommand(new ReadAuditTrailEventIndex(readEventIndexCallback));
        }
    }

    interface EntriesCallback { void result(MLAuditTrailEntry[] auditTrailEntries); }

    static void deliverEntries(AuditTrail trail, int firmwareCounter, EntriesCallback callback) {
        // Entries reach the delegate only when the licence allows ReceiveAuditEvents; otherwise
        // they are dropped without notice.
        if (LicenseManager.isCommandAllowed(CommandType.ReceiveAuditEvents)) {
            List<IAuditTrailEntry> entries = trail.entries;
            int count = entries.size();
            MLAuditTrailEntry[] models = new MLAuditTrailEntry[count];
            // Storing into an MLAuditTrailEntry array requires every entry to be an
            // MLAuditTrailEntry, or toArray throws ArrayStoreException.
            trail.entries.toArray(models);
            // An empty trail produces no callback.
            if (count > 0) {
                for (int i=0; i<count; i++) {
                    models[i].setFirmwareCounter(firmwareCounter);
                }
                callback.result(models);
            }
        }
    }
}

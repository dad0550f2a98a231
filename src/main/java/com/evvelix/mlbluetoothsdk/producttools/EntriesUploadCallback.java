/*
 * Handles the server reply to an audit trail upload. Success needs both no error and a non-null
 * string reply; then the uploaded entries are passed, with their firmware counter set, to the
 * delegate's didUploadAuditEntries if the licence allows. Otherwise the same entries become
 * AuditEntry rows, numbered from the batch's first event index, and are written to the local
 * database.
 */
package com.evvelix.mlbluetoothsdk.producttools;

import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.database.AuditEntryData;
import com.evvelix.mlbluetoothsdk.database.entities.AuditEntry;
import com.evvelix.mlbluetoothsdk.models.audittrail.AuditTrail;
import com.evvelix.mlbluetoothsdk.models.audittrail.MLAuditTrailEntry;

import java.util.List;

final class EntriesUploadCallback implements MLCommandCallback {

    private ProductAuditTrailManager manager;
    private AuditTrail trail;
    private int firmwareCounter;
    private int firstEventIndex;

    EntriesUploadCallback(ProductAuditTrailManager manager, AuditTrail trail, int firmwareCounter, int firstEventIndex) {
        this.manager = manager;
        this.trail = trail;
        this.firmwareCounter = firmwareCounter;
        this.firstEventIndex = firstEventIndex;
    }

    private void notifyUploadedEntries(MLAuditTrailEntry[] models) {
        manager.productManager.product.delegate.didUploadAuditEntries(manager.productManager.product, models);
    }

    @Override
    public final void result(Object data, Exception error) {
        // A reply that is not a String fails this cast with a ClassCastException.
        String resultString = (String) data;
        boolean success = error == null && resultString != null;
        if (success) {
            ProductAuditTrailManager.EntriesCallback callback = models -> notifyUploadedEntries(models);
            ProductAuditTrailManager.deliverEntries(trail, firmwareCounter, callback);
        } else {
            List<AuditEntry> entries = ProductAuditTrailManager.toAuditEntries(manager, trail, firmwareCounter, firstEventIndex);
            AuditEntryData.insertEntries(entries);
        }
    }
}

/*
 * Handles the server's answer for one uploaded batch of audit entries. On success the batch's
 * stored entries are deleted. When the license allows ReceiveAuditEvents, they are first parsed
 * and reported to the product's delegate. On failure the error goes to the parent's callback and
 * the entries stay stored.
 */
package com.evvelix.mlbluetoothsdk.security;

import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.commands.ReadAuditTrail;
import com.evvelix.mlbluetoothsdk.database.AuditEntryData;
import com.evvelix.mlbluetoothsdk.database.entities.AuditEntry;
import com.evvelix.mlbluetoothsdk.enums.CommandType;
import com.evvelix.mlbluetoothsdk.license.LicenseManager;
import com.evvelix.mlbluetoothsdk.models.audittrail.BasicEntry;
import com.evvelix.mlbluetoothsdk.models.audittrail.IAuditTrailEntry;
import com.evvelix.mlbluetoothsdk.models.audittrail.MLAuditTrailEntry;

import java.util.ArrayList;
import java.util.List;

final class AuditUploadCallback implements MLCommandCallback
{
    private AuditEntriesCallback parent;

    private List<AuditEntry> entries;

    private MLProduct product;

    AuditUploadCallback(AuditEntriesCallback parent, List<AuditEntry> entries, MLProduct product)
    {
        this.parent = parent;

        this.entries = entries;

        this.product = product;
    }

    @Override
    public final void result(Object obj, Exception ex)
    {
        if (ex == null) {
            if (LicenseManager.isCommandAllowed(CommandType.ReceiveAuditEvents)) {
                List<IAuditTrailEntry> auditTrailEntries = new ArrayList<IAuditTrailEntry>();

                for (AuditEntry entry : entries) {
                    BasicEntry basicEntry = new BasicEntry();
                    basicEntry.auditIndex = entry.deviceLogCounter;
                    basicEntry.data = entry.eventData;
                    // The stored event id is converted to the event type that parseEvent works
                    // from.
                    basicEntry.eventType = ReadAuditTrail.convert(entry.eventId);

                    IAuditTrailEntry auditTrailEntry = ReadAuditTrail.parseEvent(basicEntry);
                    // The firmware counter is set on the parsed entry afterwards, since BasicEntry
                    // is given no counter.
                    auditTrailEntry.setFirmwareCounter(entry.firmwareCounter);

                    auditTrailEntries.add(auditTrailEntry);
                }

                MLAuditTrailEntry[] auditTrailEntryArray = new MLAuditTrailEntry[auditTrailEntries.size()];
                // Every parsed entry must be an MLAuditTrailEntry at runtime, or toArray throws
                // ArrayStoreException.
                auditTrailEntries.toArray(auditTrailEntryArray);

                // Without a product nobody is notified, yet the entries are still deleted below.
                if (product != null) {
                    product.delegate.didUploadAuditEntries(product, auditTrailEntryArray);
                }
            }

            // Deletion runs whether or not the license check passed.
            for (AuditEntry entry : entries) {
                AuditEntryData.deleteAuditEntry(entry);
            }

            return;
        }

        parent.callback.result(null, ex);
    }
}

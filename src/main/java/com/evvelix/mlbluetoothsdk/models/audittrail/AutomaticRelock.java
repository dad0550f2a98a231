/*
 * Audit trail entry for an automatic relock event; parse fills it from the raw bytes of a
 * BasicEntry.
 */
package com.evvelix.mlbluetoothsdk.models.audittrail;

import androidx.annotation.Nullable;

import com.evvelix.mlbluetoothsdk.enums.AuditTrailEntryType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

public class AutomaticRelock extends MLAuditTrailEntry implements IAuditTrailEntry {

    private byte[] bytes;

    @Nullable
    public Integer time;

    @Override
    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public byte getEventId() {
        return AuditTrailEntryType.AutomaticRelock.getValue();
    }

    @Override
    public AuditTrailEntryType getType() {
        return AuditTrailEntryType.AutomaticRelock;
    }

    @Override
    public void parse(BasicEntry entry) {
        this.bytes = entry.data;

        // An empty payload leaves time null and the date unset, since reading four bytes would
        // throw.
        if (entry.data.length > 0) {
            ByteBuffer wrapped = ByteBuffer.wrap(entry.data);
            this.time = wrapped.order(ByteOrder.LITTLE_ENDIAN).getInt(0);
            // Bytes 0 to 3 are little-endian epoch seconds, widened to long before multiplying by
            // 1000 so the millisecond value cannot overflow an int.
            this.setDateTime(new Date((long)  wrapped.order(ByteOrder.LITTLE_ENDIAN).getInt(0) * 1000));
        }
    }
}

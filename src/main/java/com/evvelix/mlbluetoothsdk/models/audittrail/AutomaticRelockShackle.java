/*
 * Audit trail entry for an automatic shackle relock event, populated by parse from a BasicEntry
 * payload.
 */
package com.evvelix.mlbluetoothsdk.models.audittrail;

import androidx.annotation.Nullable;

import com.evvelix.mlbluetoothsdk.enums.AuditTrailEntryType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

public class AutomaticRelockShackle extends MLAuditTrailEntry implements IAuditTrailEntry {

    private byte[] bytes;

    @Nullable
    public Integer time;

    @Override
    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public byte getEventId() {
        return AuditTrailEntryType.AutomaticRelockShackle.getValue();
    }

    @Override
    public AuditTrailEntryType getType() {
        return AuditTrailEntryType.AutomaticRelockShackle;
    }

    @Override
    public void parse(BasicEntry entry) {
        this.bytes = entry.data;

        // With no payload bytes the entry keeps its raw bytes but time stays null and no date is
        // set.
        if (entry.data.length > 0) {
            ByteBuffer wrapped = ByteBuffer.wrap(entry.data);
            this.time = wrapped.order(ByteOrder.LITTLE_ENDIAN).getInt(0);
            // Little-endian seconds at offset 0 become milliseconds; for example, bytes 00 F1 53
            // 65 give 1700000000, which becomes 1700000000000 ms.
            this.setDateTime(new Date((long)  wrapped.order(ByteOrder.LITTLE_ENDIAN).getInt(0) * 1000));
        }
    }
}

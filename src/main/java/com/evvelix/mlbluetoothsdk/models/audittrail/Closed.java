/*
 * Audit trail entry for a closed event whose parse reads only a timestamp from a BasicEntry
 * payload.
 */
package com.evvelix.mlbluetoothsdk.models.audittrail;

import androidx.annotation.Nullable;

import com.evvelix.mlbluetoothsdk.enums.AuditTrailEntryType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

public class Closed extends MLAuditTrailEntry implements IAuditTrailEntry {

    private byte[] bytes;

    @Nullable
    public Integer time;

    @Override
    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public byte getEventId() {
        return AuditTrailEntryType.Closed.getValue();
    }

    @Override
    public AuditTrailEntryType getType() {
        return AuditTrailEntryType.Closed;
    }

    @Override
    public void parse(BasicEntry entry) {
        this.bytes = entry.data;
        // No length check here, so a payload under four bytes makes getInt(0) throw
        // IndexOutOfBoundsException to the caller.
        ByteBuffer wrapped = ByteBuffer.wrap(entry.data);
        this.time = wrapped.order(ByteOrder.LITTLE_ENDIAN).getInt(0);
        // The signed int is widened to long before scaling to milliseconds, so large second counts
        // do not wrap around.
        this.setDateTime(new Date((long)  wrapped.order(ByteOrder.LITTLE_ENDIAN).getInt(0) * 1000));
    }
}

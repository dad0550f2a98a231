/*
 * Audit trail entry for a closed shackle event; parse takes the timestamp from the first four
 * payload bytes.
 */
package com.evvelix.mlbluetoothsdk.models.audittrail;

import androidx.annotation.Nullable;

import com.evvelix.mlbluetoothsdk.enums.AuditTrailEntryType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

public class ClosedShackle extends MLAuditTrailEntry implements IAuditTrailEntry {

    private byte[] bytes;

    @Nullable
    public Integer time;

    @Override
    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public byte getEventId() {
        return AuditTrailEntryType.ClosedShackle.getValue();
    }

    @Override
    public AuditTrailEntryType getType() {
        return AuditTrailEntryType.ClosedShackle;
    }

    @Override
    public void parse(BasicEntry entry) {
        this.bytes = entry.data;
        // The payload needs at least four bytes; a shorter one makes the read below throw
        // IndexOutOfBoundsException.
        ByteBuffer wrapped = ByteBuffer.wrap(entry.data);
        this.time = wrapped.order(ByteOrder.LITTLE_ENDIAN).getInt(0);
        // Seconds since the epoch times 1000 gives the Date milliseconds, computed in long; bytes
        // 00 F1 53 65 yield 1700000000 seconds.
        this.setDateTime(new Date((long)  wrapped.order(ByteOrder.LITTLE_ENDIAN).getInt(0) * 1000));
    }
}

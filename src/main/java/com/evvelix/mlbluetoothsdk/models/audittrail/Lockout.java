/*
 * Audit trail entry for a lockout event; parse stores the raw payload and its little-endian
 * timestamp.
 */
package com.evvelix.mlbluetoothsdk.models.audittrail;

import androidx.annotation.Nullable;

import com.evvelix.mlbluetoothsdk.enums.AuditTrailEntryType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

public class Lockout extends MLAuditTrailEntry implements IAuditTrailEntry {

    private byte[] bytes;

    @Nullable
    public Integer time;

    @Override
    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public byte getEventId() {
        return AuditTrailEntryType.Lockout.getValue();
    }

    @Override
    public AuditTrailEntryType getType() {
        return AuditTrailEntryType.Lockout;
    }

    @Override
    public void parse(BasicEntry entry) {
        this.bytes = entry.data;
        ByteBuffer wrapped = ByteBuffer.wrap(entry.data);
        // With no length check, a payload under four bytes makes getInt(0) throw
        // IndexOutOfBoundsException to the caller.
        this.time = wrapped.order(ByteOrder.LITTLE_ENDIAN).getInt(0);
        // Seconds times 1000 in long gives the Date milliseconds; for example, 1700000000 seconds
        // becomes 1700000000000 ms.
        this.setDateTime(new Date((long)  wrapped.order(ByteOrder.LITTLE_ENDIAN).getInt(0) * 1000));
    }
}

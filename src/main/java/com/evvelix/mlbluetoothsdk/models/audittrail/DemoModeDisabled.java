/*
 * Audit trail entry recording that demo mode was disabled; parse takes the event time from a
 * BasicEntry payload.
 */
package com.evvelix.mlbluetoothsdk.models.audittrail;

import androidx.annotation.Nullable;

import com.evvelix.mlbluetoothsdk.enums.AuditTrailEntryType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

public class DemoModeDisabled extends MLAuditTrailEntry implements IAuditTrailEntry {

    private byte[] bytes;

    @Nullable
    public Integer time;

    @Override
    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public byte getEventId() {
        return AuditTrailEntryType.DemoModeDisabled.getValue();
    }

    @Override
    public AuditTrailEntryType getType() {
        return AuditTrailEntryType.DemoModeDisabled;
    }

    @Override
    public void parse(BasicEntry entry) {
        this.bytes = entry.data;
        // Unlike the relock entries, an empty or short payload is not checked and makes getInt(0)
        // throw.
        ByteBuffer wrapped = ByteBuffer.wrap(entry.data);
        this.time = wrapped.order(ByteOrder.LITTLE_ENDIAN).getInt(0);
        // The same little-endian seconds value is read again and widened to long before
        // multiplying, yielding epoch milliseconds.
        this.setDateTime(new Date((long)  wrapped.order(ByteOrder.LITTLE_ENDIAN).getInt(0) * 1000));
    }
}

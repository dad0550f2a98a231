/*
 * Audit trail entry recording that demo mode was enabled, filled by parse from the payload
 * timestamp.
 */
package com.evvelix.mlbluetoothsdk.models.audittrail;

import androidx.annotation.Nullable;

import com.evvelix.mlbluetoothsdk.enums.AuditTrailEntryType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

public class DemoModeEnabled extends MLAuditTrailEntry implements IAuditTrailEntry {

    private byte[] bytes;

    @Nullable
    public Integer time;

    @Override
    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public byte getEventId() {
        return AuditTrailEntryType.DemoModeEnabled.getValue();
    }

    @Override
    public AuditTrailEntryType getType() {
        return AuditTrailEntryType.DemoModeEnabled;
    }

    @Override
    public void parse(BasicEntry entry) {
        this.bytes = entry.data;
        // Payloads shorter than four bytes make getInt(0) throw IndexOutOfBoundsException, as
        // nothing checks the length first.
        ByteBuffer wrapped = ByteBuffer.wrap(entry.data);
        this.time = wrapped.order(ByteOrder.LITTLE_ENDIAN).getInt(0);
        // Converts the little-endian epoch seconds to milliseconds in long arithmetic; 1700000000
        // seconds becomes 1700000000000 ms.
        this.setDateTime(new Date((long)  wrapped.order(ByteOrder.LITTLE_ENDIAN).getInt(0) * 1000));
    }
}

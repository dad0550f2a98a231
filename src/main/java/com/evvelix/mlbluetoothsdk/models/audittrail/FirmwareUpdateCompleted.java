/*
 * Audit trail entry for a completed firmware update; parse reads three little-endian ints: time,
 * user id and firmware version.
 */
package com.evvelix.mlbluetoothsdk.models.audittrail;

import androidx.annotation.Nullable;

import com.evvelix.mlbluetoothsdk.enums.AuditTrailEntryType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

public class FirmwareUpdateCompleted extends MLAuditTrailEntry implements IAuditTrailEntry {

    private byte[] bytes;

    @Nullable
    public Integer time;

    @Override
    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public byte getEventId() {
        return AuditTrailEntryType.FirmwareUpdateCompleted.getValue();
    }

    @Override
    public AuditTrailEntryType getType() {
        return AuditTrailEntryType.FirmwareUpdateCompleted;
    }

    @Override
    public void parse(BasicEntry entry) {
        this.bytes = entry.data;
        // Fixed layout: offset 0 time, offset 4 user id, offset 8 firmware version, so the payload
        // needs at least twelve bytes or a read throws.
        ByteBuffer wrapped = ByteBuffer.wrap(entry.data);
        this.time = wrapped.order(ByteOrder.LITTLE_ENDIAN).getInt(0);
        // Seconds are widened to long before the multiplication by 1000, so the millisecond value
        // cannot overflow.
        this.setDateTime(new Date((long)  wrapped.order(ByteOrder.LITTLE_ENDIAN).getInt(0) * 1000));
        this.setUserId(wrapped.order(ByteOrder.LITTLE_ENDIAN).getInt(4));
        // Stored only through the inherited setter; unlike the initiated entry, no local field
        // keeps it.
        this.setFirmwareVersion(wrapped.order(ByteOrder.LITTLE_ENDIAN).getInt(8));
    }
}

/*
 * Audit trail entry for a started firmware update; parse decodes time, user id and firmware
 * version from a twelve-byte payload layout.
 */
package com.evvelix.mlbluetoothsdk.models.audittrail;

import androidx.annotation.Nullable;

import com.evvelix.mlbluetoothsdk.enums.AuditTrailEntryType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

public class FirmwareUpdateInitiated extends MLAuditTrailEntry implements IAuditTrailEntry {

    private byte[] bytes;

    @Nullable
    public Integer time;

    @Nullable
    public Integer userId;

    @Override
    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public byte getEventId() {
        return AuditTrailEntryType.FirmwareUpdateInitiated.getValue();
    }
    /**
     * Returns the raw seconds value set by parse, or null before parse has run.
     */
    @Nullable
    public Integer getTime() {
        return time;
    }

    @Override
    public AuditTrailEntryType getType() {
        return AuditTrailEntryType.FirmwareUpdateInitiated;
    }

    @Override
    public void parse(BasicEntry entry) {
        this.bytes = entry.data;
        ByteBuffer wrapped = ByteBuffer.wrap(entry.data);
        // Offsets 0, 4 and 8 are each read as little-endian ints, so a payload under twelve bytes
        // throws IndexOutOfBoundsException.
        this.time = wrapped.order(ByteOrder.LITTLE_ENDIAN).getInt(0);
        this.setDateTime(new Date((long)  wrapped.order(ByteOrder.LITTLE_ENDIAN).getInt(0) * 1000));
        // The user id is kept in this public field and also passed to the inherited setter, so
        // both views hold the same value.
        this.userId = wrapped.order(ByteOrder.LITTLE_ENDIAN).getInt(4);
        this.setUserId(this.userId);
        this.setFirmwareVersion(wrapped.order(ByteOrder.LITTLE_ENDIAN).getInt(8));
    }
}

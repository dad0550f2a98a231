/*
 * Wraps an audit-trail record of unrecognised type. It keeps the raw bytes and tries to read a
 * little-endian seconds count from the first four as time and dateTime.
 */
package com.evvelix.mlbluetoothsdk.models.audittrail;

import androidx.annotation.Nullable;

import com.evvelix.mlbluetoothsdk.enums.AuditTrailEntryType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

public class UnknownEntry extends MLAuditTrailEntry implements IAuditTrailEntry {
    @Nullable
    public Integer time;
    private byte[] rawEntryData;

    @Override
    public byte[] getBytes() {
        return rawEntryData;
    }

    @Override
    public byte getEventId() {
        return AuditTrailEntryType.Unknown.getValue();
    }

    @Override
    public AuditTrailEntryType getType() {
        return AuditTrailEntryType.Unknown;
    }

    @Override
    public void parse(BasicEntry entry) {
        rawEntryData = entry.data;
        ByteBuffer byteBuffer = ByteBuffer.wrap(rawEntryData);
        try {
            time = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getInt(0);
            int dateTime = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getInt(0);
            this.setDateTime(new Date(dateTime * 1000L));
        } catch (Exception e) {
            this.setDateTime(new Date(0));
        }
    }
}

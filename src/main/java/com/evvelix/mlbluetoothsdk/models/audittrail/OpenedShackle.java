/*
 * Decodes an opened-shackle event. The first four payload bytes, read little-endian, are kept both
 * as the raw time value and as dateTime in seconds, and the payload itself is kept for getBytes.
 */
package com.evvelix.mlbluetoothsdk.models.audittrail;

import androidx.annotation.Nullable;

import com.evvelix.mlbluetoothsdk.enums.AuditTrailEntryType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

public class OpenedShackle extends MLAuditTrailEntry implements IAuditTrailEntry {
    @Nullable
    public Integer time;
    private byte[] rawEntryData;

    @Override
    public byte[] getBytes() {
        return rawEntryData;
    }

    @Override
    public byte getEventId() {
        return AuditTrailEntryType.OpenedShackle.getValue();
    }

    @Override
    public AuditTrailEntryType getType() {
        return AuditTrailEntryType.OpenedShackle;
    }

    @Override
    public void parse(BasicEntry entry) {
        rawEntryData = entry.data;
        // An empty payload keeps both time and dateTime null. A non-empty payload shorter than
        // four bytes makes getInt(0) throw.
        if (entry.data.length > 0) {
            ByteBuffer byteBuffer = ByteBuffer.wrap(entry.data);
            // These are the same four bytes later used for dateTime, stored here unconverted as a
            // count of seconds.
            time = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getInt(0);
            int dateTime = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getInt(0);
            this.setDateTime(new Date(dateTime * 1000L));
        }
    }
}

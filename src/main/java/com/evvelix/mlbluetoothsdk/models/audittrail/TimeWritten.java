/*
 * Decodes a time-written event of at least twelve bytes. Three little-endian 32-bit values at
 * offsets 0, 4 and 8 give the event time, the user id and the newly written time. Both times are
 * seconds, converted to milliseconds for Date.
 */
package com.evvelix.mlbluetoothsdk.models.audittrail;

import androidx.annotation.Nullable;

import com.evvelix.mlbluetoothsdk.enums.AuditTrailEntryType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

public class TimeWritten extends MLAuditTrailEntry implements IAuditTrailEntry {
    @Nullable
    public Integer time;
    private byte[] rawEntryData;

    @Override
    public byte[] getBytes() {
        return rawEntryData;
    }

    @Override
    public byte getEventId() {
        return AuditTrailEntryType.TimeWritten.getValue();
    }

    @Override
    public AuditTrailEntryType getType() {
        return AuditTrailEntryType.TimeWritten;
    }

    @Override
    public void parse(BasicEntry entry) {
        rawEntryData = entry.data;
        ByteBuffer byteBuffer = ByteBuffer.wrap(rawEntryData);
        time = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getInt(0);
        int dateTime = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getInt(0);
        this.setDateTime(new Date(dateTime * 1000L));
        // getInt takes an absolute index, so each read is independent of earlier reads and of
        // buffer position. Calling order again changes nothing, since the buffer is already
        // little-endian.
        int userId = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getInt(4);
        this.setUserId(userId);
        // Only the local variable is reused here. The entry's dateTime was already stored, so only
        // newTime receives the value from offset 8.
        dateTime = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getInt(8);
        this.setNewTime(new Date(dateTime * 1000L));
    }
}

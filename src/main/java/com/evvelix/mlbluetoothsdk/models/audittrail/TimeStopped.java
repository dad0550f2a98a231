/*
 * Decodes a time-stopped event whose only field is the little-endian seconds count at bytes 0–3.
 * That count is stored raw in time and converted into dateTime, and the raw payload is kept for
 * getBytes.
 */
package com.evvelix.mlbluetoothsdk.models.audittrail;

import androidx.annotation.Nullable;

import com.evvelix.mlbluetoothsdk.enums.AuditTrailEntryType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

public class TimeStopped extends MLAuditTrailEntry implements IAuditTrailEntry {
    @Nullable
    public Integer time;
    private byte[] rawEntryData;

    @Override
    public byte[] getBytes() {
        return rawEntryData;
    }

    @Override
    public byte getEventId() {
        return AuditTrailEntryType.TimeStopped.getValue();
    }

    @Override
    public AuditTrailEntryType getType() {
        return AuditTrailEntryType.TimeStopped;
    }

    @Override
    public void parse(BasicEntry entry) {
        rawEntryData = entry.data;
        // There is no length check here. A payload under four bytes makes getInt(0) throw
        // IndexOutOfBoundsException, and that exception reaches the caller of parse.
        ByteBuffer byteBuffer = ByteBuffer.wrap(entry.data);
        time = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getInt(0);
        int dateTime = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getInt(0);
        this.setDateTime(new Date(dateTime * 1000L));
    }
}

/*
 * Decodes an opened event, whose payload starts with a little-endian 32-bit count of seconds that
 * becomes dateTime. The raw payload is kept as is for getBytes.
 */
package com.evvelix.mlbluetoothsdk.models.audittrail;

import com.evvelix.mlbluetoothsdk.enums.AuditTrailEntryType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

public class Opened extends MLAuditTrailEntry implements IAuditTrailEntry {
    protected byte[] rawEntryData;

    @Override
    public byte[] getBytes() {
        return rawEntryData;
    }

    @Override
    public byte getEventId() {
        return AuditTrailEntryType.Opened.getValue();
    }

    @Override
    public AuditTrailEntryType getType() {
        return AuditTrailEntryType.Opened;
    }

    @Override
    public void parse(BasicEntry entry) {
        rawEntryData = entry.data;
        // An empty payload leaves dateTime null instead of attempting the absolute four-byte read.
        // A payload of one to three bytes still throws from getInt.
        if (entry.data.length > 0) {
            ByteBuffer byteBuffer = ByteBuffer.wrap(entry.data);
            int deviceTime = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getInt(0);
            int dateTime = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getInt(0);
            // The long literal promotes the product to long, so seconds become milliseconds
            // without int overflow. Bytes 10 00 00 00 give 16 seconds and Date(16000).
            this.setDateTime(new Date(dateTime * 1000L));
        }
    }
}

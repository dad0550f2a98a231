/*
 * Decodes a wireless-unlock event. Little-endian seconds at bytes 0–3 become time and dateTime, a
 * little-endian 32-bit user id sits at bytes 4–7, and an optional ninth byte carries a duration.
 * The payload needs at least eight bytes.
 */
package com.evvelix.mlbluetoothsdk.models.audittrail;

import androidx.annotation.Nullable;

import com.evvelix.mlbluetoothsdk.enums.AuditTrailEntryType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

public class WirelessUnlock extends MLAuditTrailEntry implements IAuditTrailEntry {
    @Nullable
    public Integer time;
    private byte[] rawEntryData;

    @Override
    public byte[] getBytes() {
        return rawEntryData;
    }

    @Override
    public byte getEventId() {
        return AuditTrailEntryType.WirelessUnlock.getValue();
    }

    @Override
    public AuditTrailEntryType getType() {
        return AuditTrailEntryType.WirelessUnlock;
    }

    @Override
    public void parse(BasicEntry entry) {
        rawEntryData = entry.data;
        ByteBuffer byteBuffer = ByteBuffer.wrap(rawEntryData);
        time = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getInt(0);
        int dateTime = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getInt(0);
        this.setDateTime(new Date(dateTime * 1000L));
        // Offset 4 is an absolute index, so the bytes just used for the time do not overlap the
        // user id.
        int userId = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getInt(4);
        this.setUserId(userId);
        // The duration is read only when the BasicEntry reports a dataLength of 9, so an
        // eight-byte entry leaves unlockTime null. Masking keeps the result in 0–255, so byte FF
        // gives 255.
        if (entry.dataLength == 9) {
            int duration = entry.data[8] & 0xFF;
            this.setUnlockTime(duration);
        }
    }
}

/*
 * Decodes a wireless-unlock-shackle event in the same layout as a wireless unlock. Bytes 0–3 hold
 * little-endian seconds for time and dateTime, bytes 4–7 hold the user id, and byte 8, when the
 * entry is nine bytes long, holds the unlock duration. At least eight bytes are required.
 */
package com.evvelix.mlbluetoothsdk.models.audittrail;

import androidx.annotation.Nullable;

import com.evvelix.mlbluetoothsdk.enums.AuditTrailEntryType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

public class WirelessUnlockShackle extends MLAuditTrailEntry implements IAuditTrailEntry {
    @Nullable
    public Integer time;
    private byte[] rawEntryData;

    @Override
    public byte[] getBytes() {
        return rawEntryData;
    }

    @Override
    public byte getEventId() {
        return AuditTrailEntryType.WirelessUnlockShackle.getValue();
    }

    @Override
    public AuditTrailEntryType getType() {
        return AuditTrailEntryType.WirelessUnlockShackle;
    }

    @Override
    public void parse(BasicEntry entry) {
        rawEntryData = entry.data;
        ByteBuffer byteBuffer = ByteBuffer.wrap(rawEntryData);
        time = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getInt(0);
        int dateTime = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getInt(0);
        this.setDateTime(new Date(dateTime * 1000L));
        // The user id is read little-endian from bytes 4–7, so bytes 2A 00 00 00 give user 42.
        int userId = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getInt(4);
        this.setUserId(userId);
        // This depends on dataLength reported by the BasicEntry. Any value other than 9 skips the
        // duration and leaves unlockTime null, and the 0xFF mask turns byte 80 into 128 rather
        // than -128.
        if (entry.dataLength == 9) {
            int duration = entry.data[8] & 0xFF;
            this.setUnlockTime(duration);
        }
    }
}

/*
 * Decodes a passcode-unlock-shackle event. Seconds at bytes 0–3, read little-endian, become time
 * and dateTime, and byte 4 maps to an MLPasscodeUnlockType, which is null when no constant
 * matches. A sixth byte, when present, is a duration. The payload must hold at least five bytes.
 */
package com.evvelix.mlbluetoothsdk.models.audittrail;

import androidx.annotation.Nullable;

import com.evvelix.mlbluetoothsdk.enums.AuditTrailEntryType;
import com.evvelix.mlbluetoothsdk.enums.MLPasscodeUnlockType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

public class PasscodeUnlockShackle extends MLAuditTrailEntry implements IAuditTrailEntry {
    @Nullable
    public Integer time;
    /**
     * This field hides the inherited unlockTime of the same name. parse writes both, so reads
     * through this type and through getUnlockTime see the same value.
     */
    @Nullable
    public Integer unlockTime;
    private byte[] rawEntryData;

    private static MLPasscodeUnlockType passcodeUnlockTypeOf(byte passcodeUnlockType) {
        for (MLPasscodeUnlockType enumType : MLPasscodeUnlockType.values()) {
            if (enumType.getValue() == passcodeUnlockType) {
                return enumType;
            }
        }
        return null;
    }

    @Override
    public byte[] getBytes() {
        return rawEntryData;
    }

    @Override
    public byte getEventId() {
        return AuditTrailEntryType.PasscodeUnlockShackle.getValue();
    }

    @Override
    public AuditTrailEntryType getType() {
        return AuditTrailEntryType.PasscodeUnlockShackle;
    }

    @Override
    public void parse(BasicEntry entry) {
        rawEntryData = entry.data;
        ByteBuffer byteBuffer = ByteBuffer.wrap(rawEntryData);
        time = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getInt(0);
        int dateTime = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getInt(0);
        this.setDateTime(new Date(dateTime * 1000L));
        setPasscodeUnlockType(passcodeUnlockTypeOf(entry.data[4]));
        // The check uses dataLength from the BasicEntry, not data.length. With any other length,
        // both unlockTime fields stay null.
        if (entry.dataLength == 6) {
            this.unlockTime = entry.data[5] & 0xFF;
            this.setUnlockTime(this.unlockTime);
        }
    }
}

/*
 * Decodes a passcode-unlock event whose layout depends on the unlock-type byte at index 4. After
 * the little-endian seconds at bytes 0–3 go into time and dateTime, parse maps byte 4 to an
 * MLPasscodeUnlockType and then chooses which later bytes hold a counter, a duration or a
 * secondary passcode index. A temporary-passcode entry reads index 9, so it needs at least ten
 * bytes.
 */
package com.evvelix.mlbluetoothsdk.models.audittrail;

import androidx.annotation.Nullable;

import com.evvelix.mlbluetoothsdk.enums.AuditTrailEntryType;
import com.evvelix.mlbluetoothsdk.enums.MLPasscodeUnlockType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

public class PasscodeUnlock extends MLAuditTrailEntry implements IAuditTrailEntry {
    @Nullable
    public Integer time;
    private byte[] rawEntryData;

    /**
     * Scans the enum values linearly and returns null when no constant carries this byte. In that
     * case parse takes its final else branch and reads byte 5 as a duration.
     */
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
        return AuditTrailEntryType.PasscodeUnlock.getValue();
    }

    @Override
    public AuditTrailEntryType getType() {
        return AuditTrailEntryType.PasscodeUnlock;
    }

    @Override
    public void parse(BasicEntry entry) {
        rawEntryData = entry.data;
        ByteBuffer byteBuffer = ByteBuffer.wrap(rawEntryData);
        time = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getInt(0);
        int dateTime = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getInt(0);
        this.setDateTime(new Date(dateTime * 1000L));
        setPasscodeUnlockType(passcodeUnlockTypeOf(entry.data[4]));
        if (this.passcodeUnlockType == MLPasscodeUnlockType.Temporary) {
            // Masking with 0xFF gives 0–255, so byte C8 yields 200 rather than -56. Bytes 6–8 are
            // not read.
            int temporaryPasscodeCounter = entry.data[5] & 0xFF;
            setCounterValue(temporaryPasscodeCounter);
            int duration = entry.data[9] & 0xFF;
            this.setUnlockTime(duration);
        } else if (this.passcodeUnlockType == MLPasscodeUnlockType.Secondary) {
            // Secondary entries come in two sizes. Six bytes carry only the index at byte 5, and
            // seven bytes put a duration at byte 5 and the index at byte 6. Any other length sets
            // neither value.
            if (entry.data.length == 6) {
                int secondaryPasscodeIndex = entry.data[5];
                this.setSecondaryPasscodeIndex(secondaryPasscodeIndex);
            } else if (entry.data.length == 7) {
                int duration = entry.data[5] & 0xFF;
                this.setUnlockTime(duration);
                int secondaryPasscodeIndex = entry.data[6];
                this.setSecondaryPasscodeIndex(secondaryPasscodeIndex);
            }
        } else {
            int duration = entry.data[5] & 0xFF;
            this.setUnlockTime(duration);
        }
    }
}

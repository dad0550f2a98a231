/*
 * Audit trail entry for a rejected passcode; parse decodes the event time and maps the fifth
 * payload byte to a passcode type.
 */
package com.evvelix.mlbluetoothsdk.models.audittrail;

import androidx.annotation.Nullable;

import com.evvelix.mlbluetoothsdk.enums.AuditTrailEntryType;
import com.evvelix.mlbluetoothsdk.enums.MLInvalidPasscodeType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

public class InvalidPasscode extends MLAuditTrailEntry implements IAuditTrailEntry {

    private byte[] bytes;

    @Nullable
    public Integer time;

    @Override
    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public byte getEventId() {
        return AuditTrailEntryType.InvalidPasscode.getValue();
    }

    @Override
    public AuditTrailEntryType getType() {
        return AuditTrailEntryType.InvalidPasscode;
    }

    /**
     * Linear search over the enum constants; the first constant whose value equals the byte wins,
     * and an unknown byte returns null.
     */
    private static MLInvalidPasscodeType toPasscodeType(byte value) {
        MLInvalidPasscodeType type = null;

        for (MLInvalidPasscodeType invalidPasscodeType : MLInvalidPasscodeType.values()) {
            if (invalidPasscodeType.getValue() == value) {
                return invalidPasscodeType;
            }
        }

        return type;
    }

    @Override
    public void parse(BasicEntry entry) {
        this.bytes = entry.data;
        ByteBuffer wrapped = ByteBuffer.wrap(entry.data);
        // The time comes from little-endian bytes 0 to 3, so the payload needs five bytes in total
        // with the type byte at index 4.
        this.time = wrapped.order(ByteOrder.LITTLE_ENDIAN).getInt(0);
        this.setDateTime(new Date((long)  wrapped.order(ByteOrder.LITTLE_ENDIAN).getInt(0) * 1000));
        // An unmatched byte sets the passcode type to null rather than throwing, so readers must
        // handle a null type.
        this.setInvalidPasscodeType(toPasscodeType(entry.data[4]));
    }
}

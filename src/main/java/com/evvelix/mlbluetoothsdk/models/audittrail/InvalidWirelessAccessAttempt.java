/*
 * Audit trail entry for a refused wireless access attempt; parse reads time and access type, then
 * a user id when the type has one.
 */
package com.evvelix.mlbluetoothsdk.models.audittrail;

import com.evvelix.mlbluetoothsdk.enums.AuditTrailEntryType;
import com.evvelix.mlbluetoothsdk.enums.MLInvalidAccessType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

public class InvalidWirelessAccessAttempt extends MLAuditTrailEntry implements IAuditTrailEntry {
    private byte[] bytes;

    @Override
    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public byte getEventId() {
        return AuditTrailEntryType.InvalidWirelessAccessAttempt.getValue();
    }

    @Override
    public AuditTrailEntryType getType() {
        return AuditTrailEntryType.InvalidWirelessAccessAttempt;
    }

    /**
     * Returns the enum constant whose value equals the byte, or null when none matches.
     */
    private static MLInvalidAccessType toAccessType(byte value) {
        MLInvalidAccessType type = null;

        for (MLInvalidAccessType accessType : MLInvalidAccessType.values()) {
            if (accessType.getValue() == value) {
                return accessType;
            }
        }

        return type;
    }

    @Override
    public void parse(BasicEntry entry) {
        this.bytes = entry.data;
        ByteBuffer bb = ByteBuffer.wrap(entry.data);
        int time = bb.order(ByteOrder.LITTLE_ENDIAN).getInt(0);
        // Bytes 0 to 3 hold little-endian epoch seconds, converted to milliseconds in long
        // arithmetic.
        this.setDateTime(new Date((long)  bb.order(ByteOrder.LITTLE_ENDIAN).getInt(0) * 1000));
        // Byte 4 holds the access type, so the timestamp read and this index need a payload of at
        // least five bytes.
        this.setInvalidAccessType(toAccessType(entry.data[4]));

        // A null type from an unknown byte also passes this test, so the user id read is still
        // attempted.
        if (this.invalidAccessType != MLInvalidAccessType.UnauthenticatedUser) {
            try {
                // The user id spans bytes 5 to 8; a payload of only five bytes throws here, the
                // catch swallows it, and the user id stays unset.
                this.setUserId(bb.order( ByteOrder.LITTLE_ENDIAN).getInt(5));
            }
            catch (Exception e) {
                // entry carries no user id
            }
        }
    }
}

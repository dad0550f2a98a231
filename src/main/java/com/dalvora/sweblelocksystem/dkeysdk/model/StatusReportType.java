/*
 * Maps a one-byte status report type to a constant; the declaration order differs from the code
 * order, which does not matter because the codes are distinct, and fromCode gives
 * GENERIC_STATUS_REPORT for any unmatched byte, never null.
 */
package com.dalvora.sweblelocksystem.dkeysdk.model;

public enum StatusReportType {
    STUCK((byte) 0x01),
    STUCK_V2((byte) 0x02),
    MISSING_TIMEOUT((byte) 0x0a),
    LOCK_UNLOCK_REPORT((byte) 0x04),
    GENERIC_STATUS_REPORT((byte) 0xf0);

    private final byte code;

    StatusReportType(byte code) {
        this.code = code;
    }

    public byte getCode() {
        return code;
    }

    public static StatusReportType fromCode(byte code) {
        for (StatusReportType type : StatusReportType.values()) {
            if (type.getCode() == code) {
                return type;
            }
        }
        return GENERIC_STATUS_REPORT;
    }
}

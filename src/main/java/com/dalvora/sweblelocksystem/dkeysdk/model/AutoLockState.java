/*
 * Maps the one-byte auto-lock setting to constants; fromCode scans them in order and returns
 * UNKNOWN for any byte that matches none, so it never returns null.
 */
package com.dalvora.sweblelocksystem.dkeysdk.model;

public enum AutoLockState {
    ENABLED((byte) 0x01),
    DISABLED((byte) 0x02),
    UNKNOWN((byte) 0xFF);

    private final byte code;

    AutoLockState(byte code) {
        this.code = code;
    }

    public byte getCode() {
        return code;
    }

    public static AutoLockState fromCode(byte code) {
        for (AutoLockState kf : AutoLockState.values()) {
            if (kf.getCode() == code) {
                return kf;
            }
        }
        return UNKNOWN;
    }
}

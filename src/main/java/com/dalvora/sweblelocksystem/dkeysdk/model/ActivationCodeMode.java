/*
 * Maps each activation code mode to the single byte that represents it, and turns a received byte
 * back into a mode.
 */
package com.dalvora.sweblelocksystem.dkeysdk.model;

public enum ActivationCodeMode {
    USE_OTHER_CODE((byte) 0x00),
    USE_NON_DEFAULT_MASTER_ACTIVATION_CODE((byte) 0x01),
    USE_DEFAULT_MASTER_ACTIVATION_CODE((byte) 0x02);

    private final byte code;

    ActivationCodeMode(byte code) {
        this.code = code;
    }

    public byte getCode() {
        return code;
    }

    public static ActivationCodeMode fromCode(byte code) {

        for (ActivationCodeMode mode : values()) {
            if (mode.getCode() == code) {
                return mode;
            }
        }
        // Any byte that matches no constant falls back to USE_OTHER_CODE, the same result as 0x00,
        // so 0x05 also yields USE_OTHER_CODE.
        return USE_OTHER_CODE;
    }
}

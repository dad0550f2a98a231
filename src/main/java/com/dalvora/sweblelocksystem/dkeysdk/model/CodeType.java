/*
 * Maps the one-byte code type used on the wire to constants, and back again through fromCode.
 */
package com.dalvora.sweblelocksystem.dkeysdk.model;

public enum CodeType {
    CODE_TYPE_PIN((byte) 0x01),
    CODE_TYPE_PIN_DL((byte) 0x02),
    CODE_TYPE_PIN_W_SL((byte) 0x03),
    CODE_TYPE_PIN_NFC((byte) 0x04),
    CODE_TYPE_PIN_NFC_DL((byte) 0x05),
    CODE_TYPE_PIN_NFC_W_SL((byte) 0x06),
    CODE_TYPE_NFC((byte) 0x15),
    CODE_TYPE_NFC_DL((byte) 0x16),
    CODE_TYPE_NFC_W_SL((byte) 0x17),
    CODE_TYPE_NFC_PIN((byte) 0x18),
    CODE_TYPE_NFC_PIN_DL((byte) 0x19),
    CODE_TYPE_NFC_PIN_W_SL((byte) 0x1a),
    /**
     * Codes from 0xf0 upward are negative as Java bytes, but fromCode compares byte with byte, so
     * a raw received byte still matches.
     */
    CODE_TYPE_HASH((byte) 0xf0),
    CODE_TYPE_TOKEN_HASH((byte) 0xf5),
    CODE_TYPE_TOKENHASHUPD((byte) 0xf6),
    CODE_TYPE_TOKEN((byte) 0xfa),
    CODE_TYPE_DELETE((byte) 0xfb);

    private final byte code;

    CodeType(byte code) {
        this.code = code;
    }

    public byte getCode() {
        return code;
    }

    public static CodeType fromCode(byte code) {
        for (CodeType type : CodeType.values()) {
            if (type.getCode() == code) {
                return type;
            }
        }
        // An unknown byte gives null here, unlike the lookups in the other enums that fall back to
        // a constant, so callers must check the result.
        return null;
    }
}

/*
 * Maps each door type to its byte code; fromCode sends unmatched bytes to DEFAULT, which also owns
 * 0xFF.
 */
package com.dalvora.sweblelocksystem.dkeysdk.model;

public enum DoorType {

    UNKNOWN_DOOR((byte) 0x00),
    FRONT_DOOR((byte) 0x01),
    BACK_DOOR((byte) 0x02),
    GARAGE_DOOR((byte) 0x03),
    OTHER_DOOR((byte) 0x04),
    NO_DOOR((byte) 0xFE),
    DEFAULT((byte) 0xFF);

    private final byte code;

    DoorType(byte code) {
        this.code = code;
    }

    public byte getCode() {
        return code;
    }

    public static DoorType fromCode(byte code) {

        for (DoorType doorType : values()) {
            if (doorType.getCode() == code) {
                return doorType;
            }
        }
        // Example: 0x07 matches no constant and returns DEFAULT, the same as 0xFF.
        return DEFAULT;
    }
}

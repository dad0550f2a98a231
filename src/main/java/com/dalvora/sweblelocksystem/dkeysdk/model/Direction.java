/*
 * Maps a direction to its byte code and back; any byte matching no code, like 0x02, becomes
 * UNKNOWN.
 */
package com.dalvora.sweblelocksystem.dkeysdk.model;

public enum Direction {

    OUT((byte) 0x00),
    IN((byte) 0x01),
    UNKNOWN((byte) 0xFF);

    private byte code = (byte) 0xFF;

    Direction(byte code) {
        // The constructor always overwrites the 0xFF field default with the code given to each
        // constant.
        this.code = code;
    }

    public byte getCode() {
        return code;
    }

    public static Direction fromCode(byte code) {

        for (Direction direction : values()) {
            if (direction.getCode() == code) {
                return direction;
            }
        }
        return UNKNOWN;
    }
}

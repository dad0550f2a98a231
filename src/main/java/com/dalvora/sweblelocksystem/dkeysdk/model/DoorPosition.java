/*
 * Maps a door position to its byte code and back, with UNKNOWN both for 0xFF and for any byte that
 * matches nothing.
 */
package com.dalvora.sweblelocksystem.dkeysdk.model;

public enum DoorPosition {

    CLOSED((byte) 0x00),
    OPEN((byte) 0x01),
    UNKNOWN((byte) 0xFF);

    private byte code = (byte) 0xFF;

    DoorPosition(byte code) {
        this.code = code;
    }

    public byte getCode() {
        return code;
    }

    /**
     * Example: 0x01 gives OPEN, while 0x05 falls through the loop and returns UNKNOWN.
     */
    public static DoorPosition fromCode(byte code) {

        for (DoorPosition lockState : values()) {
            if (lockState.getCode() == code) {
                return lockState;
            }
        }
        return UNKNOWN;
    }
}

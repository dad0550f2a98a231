/*
 * Maps lock states to byte codes and back; a byte that matches nothing returns UNKNOWN.
 */
package com.dalvora.sweblelocksystem.dkeysdk.model;

public enum LockState3 {

    UNLOCKED((byte) 0x00),
    LOCKED((byte) 0x01),
    UNKNOWN((byte) 0xFF);

    private byte code = (byte) 0xFF;

    LockState3(byte code) {
        this.code = code;
    }

    public byte getCode() {
        return code;
    }

    /**
     * Example: 0x01 gives LOCKED, 0x02 matches nothing and returns UNKNOWN.
     */
    public static LockState3 fromCode(byte code) {

        for (LockState3 lockState : values()) {
            if (lockState.getCode() == code) {
                return lockState;
            }
        }
        return UNKNOWN;
    }
}

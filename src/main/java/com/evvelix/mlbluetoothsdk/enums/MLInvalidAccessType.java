/*
 * Byte codes, 0x00 to 0x06 in declaration order, for the kinds of invalid access, each read
 * through getValue.
 */
package com.evvelix.mlbluetoothsdk.enums;

public enum MLInvalidAccessType {
    UnauthenticatedUser((byte) 0x00), InvalidSessiontime((byte) 0x01), Replay((byte) 0x02),
    UnauthenticatedCommand((byte) 0x03), InvalidAuthenticatedCommandTime((byte) 0x04),
    NotPermitted((byte) 0x05), NotScheduled((byte) 0x06);

    private byte value;

    MLInvalidAccessType(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return this.value;
    }
}

/*
 * Byte codes 0x00 to 0x02 for the kinds of invalid passcode entry, read through getValue.
 */
package com.evvelix.mlbluetoothsdk.enums;

public enum MLInvalidPasscodeType {
    MasterOrPrimary((byte) 0x00), Temporary((byte) 0x01), Intdeterminite((byte) 0x02);

    private byte value;

    MLInvalidPasscodeType(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return this.value;
    }
}

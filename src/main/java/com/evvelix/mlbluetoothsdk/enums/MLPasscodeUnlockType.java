/*
 * Byte codes for the kinds of passcode unlock.
 */
package com.evvelix.mlbluetoothsdk.enums;

public enum MLPasscodeUnlockType {
    /**
     * Values are not contiguous: after 0x02 they jump to 0x04 and 0x08, leaving 0x03 unused.
     */
    Master((byte) 0x00), Primary((byte) 0x01), Temporary((byte) 0x02), Secondary((byte) 0x04), Demo((byte) 0x08);

    private byte value;

    MLPasscodeUnlockType(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return this.value;
    }
}

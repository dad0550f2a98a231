/*
 * Byte options for a disconnect.
 */
package com.evvelix.mlbluetoothsdk.enums;

public enum MLDisconnectType {
    /**
     * Both equals 0x03, the bitwise OR of PreventAdvertising 0x01 and ClearKeypad 0x02.
     */
    None((byte) 0x00), PreventAdvertising((byte) 0x01), ClearKeypad((byte) 0x02), Both((byte) 0x03);

    private byte value;

    MLDisconnectType(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return this.value;
    }
}

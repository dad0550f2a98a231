/*
 * One-byte codes for each kind of device; only the forward mapping exists through getCode, with no
 * lookup from a byte back to a constant.
 */
package com.dalvora.sweblelocksystem.dkeysdk.model;

public enum DeviceType {
    DETECTOR((byte) 0x01),
    FOB((byte) 0x02),
    KEYPAD((byte) 0x03),
    ANDROID_KEY_APP((byte) 0x04),
    ANDROID_ADMIN_APP((byte) 0x05),
    IOS_KEY_APP((byte) 0x06),
    IOS_ADMIN_APP((byte) 0x07),
    GATEWAY((byte) 0x08),
    SMART_HOME_BTN((byte) 0x09);

    private final byte code;

    DeviceType(byte code) {
        this.code = code;
    }

    public byte getCode() {
        return code;
    }
}

package com.dalvora.sweblelocksystem.dkeysdk.model;

/**
 * Each code is a distinct single bit, from bit 0 to bit 3.
 */
public enum ConfigParamType {
    LOCKING_TIMEOUT((byte) 0x01), //On the protocol that's bit 0
    LOCKING_TIMEOUT_DC((byte) 0x02), //On the protocol that's bit 1
    AUTO_LOCK((byte) 0x04), //On the protocol that's bit 2
    SHB_DELAYED_LOCKING_TIMEOUT((byte) 0x08); //On the protocol that's bit 3

    private final byte code;

    ConfigParamType(byte code) {
        this.code = code;
    }

    public byte getCode() {
        return code;
    }
}

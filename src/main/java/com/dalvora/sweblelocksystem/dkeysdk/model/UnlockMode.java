/*
 * Gives six unlock modes the byte codes 0x00 to 0x05; there is no reverse lookup from byte to
 * mode.
 */
package com.dalvora.sweblelocksystem.dkeysdk.model;

public enum UnlockMode {

    DIRECT_UNLOCK((byte) 0x00),
    AUTO_UNLOCK((byte) 0x01),
    DIRECT_UNLOCK_LOCK((byte) 0x02),
    AUTO_UNLOCK_LOCK((byte) 0x03),
    HANDSFREE_UNLOCK((byte) 0x04),
    HANDSFREE_UNLOCK_LOCK((byte) 0x05);

    private final byte code;

    UnlockMode(byte code) {
        this.code = code;
    }

    public byte getCode() {
        return code;
    }
}

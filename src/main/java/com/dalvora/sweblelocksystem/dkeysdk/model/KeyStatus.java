/*
 * Maps key states to the contiguous codes 0x00 to 0x07 and back.
 */
package com.dalvora.sweblelocksystem.dkeysdk.model;

public enum KeyStatus {

    KEY_NOT_BOUGHT                         ((byte)0x00),
    KEY_NOT_ENABLED                    ((byte)0x01),
    KEY_PENDING                            ((byte)0x02),
    KEY_PENDING_AND_NO_PIN         ((byte)0x03),
    KEY_ENABLED                             ((byte)0x04),
    KEY_REVOKED                            ((byte)0x05),
    KEY_EXPIRED                            ((byte)0x06),
    KEY_TOTAL_MAX                        ((byte)0x07);

    private final byte code;

    KeyStatus(byte value)
    {
        this.code = value;
    }

    public byte getCode()
    {
        return code;
    }

    /**
     * Linear scan over values(): 0x04 gives KEY_ENABLED, while any byte outside 0x00 to 0x07, such
     * as 0x08, gives null, so callers must check the result before use.
     */
    public static KeyStatus fromCode(byte value)
    {
        for (KeyStatus type: KeyStatus.values())
        {
            if (type.getCode() == value)
            {
                return type;
            }
        }
        return null;
    }
}

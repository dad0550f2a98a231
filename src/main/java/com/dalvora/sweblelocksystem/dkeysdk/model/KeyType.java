/*
 * Maps key kinds to one-byte codes; fromFlags picks a kind by bit containment rather than by an
 * equal code.
 */
package com.dalvora.sweblelocksystem.dkeysdk.model;

public enum KeyType {

    ADMIN_KEY                   ((byte)0x00),
    NORMAL_KEY               ((byte)0x01),
    FOB_KEY                        ((byte)0x02),
    KEYPAD_KEY                ((byte)0x03),
    GW_KEY                        ((byte)0x04),
    SHB_KEY                        ((byte)0x05),
    UNKNOWN_KEY                ((byte)0xFF);

    private final byte code;

    KeyType(byte value)
    {
        this.code = value;
    }

    public byte getCode()
    {
        return code;
    }

    /**
     * Returns the first value, in declaration order, whose code has every set bit of value: 0x03
     * gives KEYPAD_KEY and 0x06 gives UNKNOWN_KEY, because the code of UNKNOWN_KEY is -1 with all
     * bits set and matches any byte not taken earlier.
     */
    public static KeyType fromFlags(byte value)
    {
        for (KeyType type: KeyType.values())
        {
            if ((type.getCode() & value) == value)
            {
                return type;
            }
        }
        return null;
    }
}

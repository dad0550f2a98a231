/*
 * Maps feature on and off states to one-byte codes and back; fromCode turns any unlisted byte into
 * UNKNOWN instead of null, so callers need no null check.
 */
package com.dalvora.sweblelocksystem.dkeysdk.model;

public enum FeatureState {

    ENABLED                 ((byte)0x01 ),
    DISABLED            ((byte)0x02 ),
    UNKNOWN             ((byte)0xFF );

    private final byte code;

    FeatureState(byte value)
    {
        this.code = value;
    }

    public byte getCode()
    {
        return code;
    }

    public static FeatureState fromCode(byte value)
    {
        for (FeatureState type: FeatureState.values())
        {
            if (type.getCode() == value)
            {
                return type;
            }
        }
        return UNKNOWN;
    }
}

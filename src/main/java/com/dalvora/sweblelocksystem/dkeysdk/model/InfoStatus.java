/*
 * Maps three info outcomes to one-byte codes and back. fromCode scans the values in order and
 * returns null for any byte other than 0x00, 0x01 or 0x02, so its result must be checked for null.
 */
package com.dalvora.sweblelocksystem.dkeysdk.model;

public enum InfoStatus {

    SUCCESS                                                 ((byte)0x00),
    INFO_NOT_AVAILABLE                                  ((byte)0x01),
    INFO_FAILED                                             ((byte)0x02);

    private final byte code;

    InfoStatus(byte value)
    {
        this.code = value;
    }

    public byte getCode()
    {
        return code;
    }

    public static InfoStatus fromCode(byte value)
    {
        for (InfoStatus type: InfoStatus.values())
        {
            if (type.getCode() == value)
            {
                return type;
            }
        }
        return null;
    }
}

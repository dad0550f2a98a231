/*
 * Gives three key statuses fixed int codes from 0 to 2, with no reverse lookup.
 */
package com.dalvora.sweblelocksystem.dkeysdk.model;

public enum KeyStatus2
{
    UNKNOWN(0),
    VERIFIED(1),
    ADMIN_DELETED(2);

    private final int code;

    KeyStatus2(int code)
    {
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }
}

package com.dalvora.sweblelocksystem.dkeysdk.model;

public enum ResponseCode
{
    /** Command successfully executed */
    SUCCESS((byte) 0x00),

    /** Command received is unknown or not supported */
    UNKNOWN_CMD((byte) 0x01),

    /** Command received, but not authenticated */
    NOT_AUTHENTICATED((byte) 0x02),

    /** Authentication failed */
    AUTHENTICATION_FAILED((byte) 0x03),

    /** Wrong PIN code */
    WRONG_PIN((byte) 0x04),

    /** No available keys */
    NO_AVAILABLE_KEYS((byte) 0x05),

    /** Flash write failed */
    FLASH_WRITE_FAILED((byte) 0x06),

    /** Max number of admin keys reached */
    MAX_ADMINS((byte) 0x07),

    /** Already Maximum number of keys pending for pairing. */
    MAX_PENDING_KEYS((byte) 0x08),

    MAX_KEY_FOBS_PENDING((byte) 0x09),

    /** Command received but in wrong door state */
    WRONG_STATE((byte) 0x0A),

    /** Incorrect preparation */
    INC_PREPARE((byte) 0x0C),

    /** Repeat the command */
    REPEAT((byte) 0x0D),

    /** At least one parameter is not supported or value out of range */
    PARAM_NOT_SUPPORTED((byte) 0x0E) ;

    private final byte code;

    ResponseCode(byte code)
    {
        this.code = code;
    }

    public byte getCode()
    {
        return code;
    }

    /**
     * Unlike the other enums here this returns null for an unmatched byte, for example 0x0B, which
     * has no constant. Callers must check for null.
     */
    public static ResponseCode fromCode(byte code)
    {
        for (ResponseCode cmd : values())
        {
            if (cmd.getCode() == code)
            {
                return cmd;
            }
        }
        return null;
    }
}

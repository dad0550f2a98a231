/*
 * Decodes a lock status byte whose low seven bits hold the state and whose top bit is a separate
 * security flag. fromCode reads the state and isSecurityFlagSet reads the flag from the same byte.
 */
package com.dalvora.sweblelocksystem.dkeysdk.model;

public enum LockStatus {


    UNLOCKED((byte) 0x00),
    LOCKED((byte) 0x01),

    SECURITY_LOCKED((byte) 0x02),
    UNLOCKED_SECURITY_LOCKED((byte) 0x03),
    UNKNOWN((byte) 0xFF);

    private byte code = (byte) 0xFF;

    LockStatus(byte code) {
        this.code = code;
    }

    public byte getCode() {
        return code;
    }

    public static LockStatus fromCode(byte code) {

        // remove security lock bit
        byte sequrityLockedCode = (byte) (code & (byte) 0x7F);
        // Example: 0x81 is masked to 0x01 and gives LOCKED. Because the mask clears the top bit,
        // 0xFF becomes 0x7F and matches nothing, so UNKNOWN comes from the fallback, not from its
        // own code.
        for (LockStatus lockStateVal : values()) {
            if (lockStateVal.getCode() == sequrityLockedCode) {
                return lockStateVal;
            }
        }
        return UNKNOWN;
    }

    /**
     * Both sides widen to int with sign extension: 0x81 gives 0xFFFFFF81 & 0xFFFFFF80 =
     * 0xFFFFFF80, equal to (byte) 0x80 and so true, while 0x01 gives 0 and false.
     */
    public static boolean isSecurityFlagSet(byte lockStatus) {

        boolean ret_val_security_flag_set = false;

        if ((lockStatus & (byte) 0x80) == (byte) 0x80) {
            ret_val_security_flag_set = true;
        }

        return ret_val_security_flag_set;
    }
}

package com.dalvora.sweblelocksystem.dkeysdk.association.controller;

/**
 * Device ids as eight hex digits. The two values below are blank in the sources.
 */
public class HexUtils {

    public static final String HEX_VALUE = "";

    public static final String UNLOCKED_STATE = "";

    /**
     * The low 32 bits of the id as eight lower-case hex digits, e.g. 255 gives "000000ff".
     */
    public static String toHex8(long id) {
        return String.format("%08x", id & 0xFFFFFFFFL);
    }
}

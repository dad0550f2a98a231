/*
 * Keeps a key both as a hex string and as its bytes; each constructor derives one form from the
 * other, and the no-argument constructor leaves an empty string and null bytes.
 */
package com.dalvora.sweblelocksystem.dkeysdk.model;

import java.util.List;

public class LockKey {
    private String hexString = "";
    private byte[] bytes = null;

    public LockKey() {
    }

    public byte[] getBytes() {
        return bytes;
    }

    public String getHexString() {
        return hexString;
    }


    //input of the form "FF9D97" --> return {0xff, 0x9d, 0x97}
    public static byte[] hexToBytes(String hexstring) {
        // Each pair of characters becomes one byte, high digit shifted left four bits: 9D gives
        // 9*16+13 = 157, stored as (byte) -99. An odd length throws when the loop reads the
        // missing last character.
        byte[] ret = new byte[hexstring.length() / 2];

        for (int i = 0; i < hexstring.length(); i += 2) {
            ret[i / 2] = (byte) ((Character.digit(hexstring.charAt(i), 16) << 4)
                    + Character.digit(hexstring.charAt(i + 1), 16));
        }
        return ret;
    }

    public LockKey(String key_hex_string) {
        this.hexString = key_hex_string;
        this.bytes = hexToBytes(key_hex_string);
    }

    public LockKey(byte[] k1, byte[] k2) {
        StringBuilder builder = new StringBuilder(16);
        for (byte b : k1) {
            builder.append(String.format("%02X", b));
        }
        for (byte b : k2) {
            builder.append(String.format("%02X", b));
        }
        this.hexString = builder.toString();
        this.bytes = new byte[32];
        // Both halves need at least 16 bytes or arraycopy throws; longer inputs put all their
        // bytes into the hex string but only the first 16 of each into bytes.
        System.arraycopy(k1, 0, this.bytes, 0, 16);
        System.arraycopy(k2, 0, this.bytes, 16, 16);
    }

    public LockKey(List<Byte> arrayBytList) {
        StringBuilder builder = new StringBuilder(16);
        for (Byte b : arrayBytList) {
            builder.append(String.format("%02X", b));
        }
        this.hexString = builder.toString();
        this.bytes = hexToBytes(hexString);
    }
}

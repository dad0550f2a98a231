/*
 * Static, stateless byte-array helpers for hex text, concatenation, copying, XOR and fixed-width
 * integer encoding.
 */
package net.dalsalix.nfc;

import java.util.Arrays;
import java.util.Formatter;

/** Collection of utility functions not related to any spec.
  */
public class Utils {

    /// Shared implemenation helper.
    protected static final char[] hexDigits = "0123456789ABCDEF".toCharArray();

    /** Returns a hexadecimal dump string of the given buffer.
     *
     * @param bytes  buffer to render into a string
     * @return    a string containing the hex dump
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        Formatter formatter = new Formatter(sb);
        for (byte b : bytes) {
            formatter.format("", b);
        }
        formatter.close();
        return sb.toString();
    }


    /**
     * Sums the lengths first so the output is allocated once, then copies each array in argument
     * order; a null element throws NullPointerException.
     */
    public static byte[] concatBytes(byte[] ... bytes) {
        int tlen = 0;
        for (byte[] b : bytes) {
            tlen += b.length;
        }
        byte[] out = new byte[tlen];
        int offset = 0;
        for (byte[] b : bytes) {
            copyBytes(b, 0, out, offset, b.length);
            offset += b.length;
        }
        return out;
    }

    /**
     * Copies forward one byte at a time and makes no bounds check of its own, so an index past
     * either array throws ArrayIndexOutOfBoundsException. The overload at the end does the same
     * with len placed before the target.
     */
    public static void copyBytes(byte[] src, int src_offset, byte[] tgt, int tgt_offset, int len) {
        for (int i = 0; i < len; i++) {
            tgt[tgt_offset + i] = src[src_offset + i];
        }
    }

    /**
     * Little-endian: 0x1234 gives {0x34, 0x12}, and bits above 16 are dropped.
     */
    public static byte[] toUInt16BytesLE(int value) {
        return new byte[] {
                (byte)((value) & 0xFF),
                (byte)((value >> 8) & 0xFF)
        };
    }

    public static byte[] toUInt24BytesLE(int value) {
        return new byte[] { };
    }

    /**
     * Big-endian: 0x7499 gives {0x74, 0x99}, and 0x12345 gives {0x23, 0x45}.
     */
    public static byte[] toUInt16Bytes(int value) {
        return new byte[] {
                (byte)((value >> 8) & 0xFF),
                (byte)((value) & 0xFF)
        };
    }

    /**
     * Each byte becomes two uppercase hex digits, high nibble first; {0x0A, 0xFF} gives "0AFF".
     */
    public static String getReadableUid(byte[] uid) {
        char[] hexChars = new char[uid.length * 2];
        for ( int j = 0; j < uid.length; j++ ) {
            int v = uid[j] & 0xFF;
            hexChars[j * 2] = hexDigits[v >>> 4];
            hexChars[j * 2 + 1] = hexDigits[v & 0x0F];
        }
        return new String(hexChars);
    }

    /** Xors two arrays without modifying them.
      */
    public static byte[] xor(byte[] a, byte[] b) {
        // Works on a copy so neither input changes; the lengths must match, as xorIp requires.
        byte[] c = Arrays.copyOf(a, a.length);
        xorIp(c, b);
        return c;
    }

    /**
     * Changes a in place.
     */
    public static void xorIp(byte[] a, byte[] b) {
        if (a.length != b.length)
            throw new IllegalArgumentException();
        for (int i = 0; i < a.length; i++)
            a[i] = (byte) (a[i] ^ b[i]);
    }

    public static void copyBytes(byte[] src, int src_offset, int len, byte[] tgt, int tgt_offset) {
        for (int i = 0; i < len; i++)
            tgt[tgt_offset+i] = src[src_offset+i];
    }
}

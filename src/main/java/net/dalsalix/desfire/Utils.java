/*
 * Byte helpers for the Desfire code, such as the concatBytes that translateDesfireToIso uses to
 * rebuild frames: hex formatting, copying and XOR of arrays, and packing unsigned 16- and 24-bit
 * values in big- or little-endian order.
 */
package net.dalsalix.desfire;

import java.util.Arrays;
import java.util.Formatter;

import net.dalsalix.util.BitConverter;

public class Utils {
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);

        Formatter f = new Formatter(sb);

        for (byte b : bytes) {
            // Formatter treats a negative byte as unsigned, so (byte) 0xab prints "ab" rather than
            // "ffffffab".
            f.format("%02x", b);
        }

        f.close();
        return sb.toString();
    }

    public static byte[] concatBytes(byte[] a, byte[] b) {
        byte[] full = new byte[a.length + b.length];
        copyBytes(a, 0, a.length, full, 0);
        copyBytes(b, 0, b.length, full, a.length);
        return full;
    }

    public static void copyBytes(byte[] source, int sourceOffset, int count, byte[] dest, int destOffset) {
        // Nothing is checked beforehand: an out-of-range offset or count throws
        // ArrayIndexOutOfBoundsException partway, after earlier bytes were already written.
        for (int i = 0; i < count; i++) {
            dest[destOffset + i] = source[sourceOffset + i];
        }
    }

    // expects bytes in big endian notation.
    public static int fromUInt16BytesBE(byte[] s) {
        if (s.length != 2) {
            throw new NumberFormatException();
        }

        // Masking with 0xff stops sign extension: {0x12, (byte) 0xab} gives 0x12ab, which is 4779.
        return (s[0] & 0xff) << 8 |
                (s[1] & 0xff);
    }

    // expects bytes in little endian notation, e.g.
    // 567 as { 0x37, 0x02, 0x00 }
    public static int fromUInt24BytesLE(byte[] s, int offset) {
        // copyOfRange pads with zeros when fewer than three bytes remain after offset, and throws
        // when offset is beyond the array's end.
        return BitConverter.ToUInt24(Arrays.copyOfRange(s, offset, offset + 3));
    }

    public static byte[] xor(byte[] a, byte[] b) {
        // Copying first leaves both inputs untouched, unlike xorIp.
        byte[] copy = Arrays.copyOf(a, a.length);
        xorIp(copy, b);
        return copy;
    }

    public static void xorIp(byte[] a, byte[] b) {
        int length = a.length;
        // The length check runs before any byte changes, so a mismatch leaves a as it was.
        if (length != b.length) {
            throw new IllegalArgumentException();
        }

        for (int i = 0; i < length; i++) {
            a[i] = (byte) (a[i] ^ b[i]);
        }
    }

    // returns a two-byte array with data in big endian order.
    public static byte[] toUInt16BytesBE(int value) {
        // Only the low 16 bits survive: 0x12345 gives {0x23, 0x45}.
        return new byte[] {
                (byte) (value >> 8 & 0xff),
                (byte) (value & 0xff),
        };
    }

    // returns a two-byte array with data in little endian order.
    public static byte[] toUInt16BytesLE(int value) {
        return new byte[] {
                (byte) (value & 0xff),
                (byte) (value >> 8 & 0xff),
        };
    }

    /**
     * Low 24 bits in little-endian order: 70000, which is 0x011170, gives {0x70, 0x11, 0x01}.
     */
    public static byte[] toUInt24BytesLE(int value) {
        return new byte[] {
                (byte) (value & 0xff),
                (byte) (value >> 8 & 0xff),
                (byte) (value >> 16 & 0xff)
        };
    }
}

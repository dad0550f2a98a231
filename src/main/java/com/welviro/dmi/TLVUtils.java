package com.welviro.dmi;

import java.util.Arrays;

/**
 * One tag-length-value entry: a one-byte tag, a one-byte length and the value bytes, numbers
 * little-endian. Parsed entries keep the bytes after them, from which TLV reads its siblings.
 */
class TLVUtils {
    int tag;
    int length;
    byte[] values;
    byte[] rawBytes;
    private byte[] trailing = new byte[0];

    /**
     * Parses the first entry of raw. A length past the end of raw is cut to the bytes there; an
     * empty raw gives an empty entry with tag 0.
     */
    TLVUtils(byte[] raw) {
        tag = raw.length > 0 ? raw[0] & 0xFF : 0;
        int start = Math.min(2, raw.length);
        int end = Math.min(start + (raw.length > 1 ? raw[1] & 0xFF : 0), raw.length);
        values = Arrays.copyOfRange(raw, start, end);
        length = values.length;
        rawBytes = Arrays.copyOfRange(raw, 0, end);
        trailing = Arrays.copyOfRange(raw, end, raw.length);
    }

    TLVUtils(int tag, byte[] values) {
        this.tag = tag;
        this.values = values;
        this.length = values.length;
        rawBytes = new byte[values.length + 2];
        rawBytes[0] = (byte) tag;
        rawBytes[1] = (byte) values.length;
        System.arraycopy(values, 0, rawBytes, 2, values.length);
    }

    TLVUtils(int tag, TLV... children) {
        this(tag, TLV.concatenate(Arrays.asList(children)));
    }

    /** Four bytes, least significant first. */
    static byte[] intToBytes(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    byte[] asBytes() {
        return rawBytes;
    }

    byte[] trailingBytes() {
        return trailing;
    }

    String toDebugString() {
        return "TLV " + Integer.toHexString(tag) + " (tag) " + Integer.toHexString(length) + " (length) " + DanaUtils.bytesToHex(values);
    }
}

/*
 * Converts unsigned integers of 2, 3, 4 or 6 bytes to and from byte arrays in little-endian order,
 * least significant byte first, and throws when a value or array does not fit the width.
 */
package net.dalsalix.util;

public class BitConverter {

  private static byte[] GetBytes(long value, int wordSize) {
    byte[] data = new byte[wordSize];
    for (int i = 0; i < wordSize; i++) {
      data[i] = (byte) (value & 0xFF);
      value >>>= 8;
    }

    // Leftover bits mean overflow: 0x1234 gives {0x34, 0x12}, but 0x10000 leaves 1 and throws. A
    // negative argument sign-extends and always throws.
    if (value == 0) {
      return data;
    }

    // Value does not fit into byte array.
    throw new RuntimeException();
  }

  public static byte[] GetUInt16Bytes(int value) {
    return GetBytes(value, 2);
  }

  public static byte[] GetUInt24Bytes(long value) {
    return GetBytes(value, 3);
  }

  public static byte[] GetUInt32Bytes(long value) {
    return GetBytes(value, 4);
  }

  public static byte[] GetUInt48Bytes(long value) {
    return GetBytes(value, 6);
  }

  private static long ToPrimitive(byte[] data, int wordSize) {
    if (data.length != wordSize) {
      throw new IllegalArgumentException();
    }

    long result = 0;
    // Reads from the last byte back, shifting earlier bytes in below it, so {0x34, 0x12} gives
    // 0x1234; masking with 0xFF stops sign extension.
    for (int i = wordSize - 1; i >= 0; i--) {
      result <<= 8;
      result |= (data[i] & 0xFF);
    }

    return result;
  }

  public static int ToUInt16(byte[] data) {
    return (int)ToPrimitive(data, 2);
  }

  public static int ToUInt24(byte[] data) {
    return (int)ToPrimitive(data, 3);
  }

  public static long ToUInt32(byte[] data) {
    return ToPrimitive(data, 4);
  }

  public static long ToUInt48(byte[] data) {
    return ToPrimitive(data, 6);
  }
}

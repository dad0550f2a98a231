package com.evvelix.mlbluetoothsdk.security;

public class ByteXor {

    /**
     * Xor each byte of the array with the key if the bit of its index is set in the bit mask
     *
     * @param arr an array of byte to do the xor operation on
     * @param key an byte used to xor the array against
     * @param bitMask use to control which bytes should be xored
     */
    public static void xorBits(byte[] arr, byte key, long bitMask) {
        // A long mask lets indices 32 to 63 be tested; shifts of a long use only the low six bits,
        // so index 64 tests bit 0 again.
        long mask = 1l;
        for (int i = 0; i < arr.length; i++) {
            long value = bitMask & (mask << i);
            if (value != 0) {
                arr[i] = (byte)(arr[i] ^ key);
            }
        }
    }
}

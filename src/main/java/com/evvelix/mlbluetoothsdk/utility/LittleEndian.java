package com.evvelix.mlbluetoothsdk.utility;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class LittleEndian
{
    private LittleEndian()
    {
        // utility class cannot be instantiated
    }

    public static int getInt(byte[] aData)
    {
        // copyOf pads short input with zero bytes and ignores extra bytes, so {0x01, 0x02} reads
        // as 0x0201.
        return ByteBuffer.wrap(Arrays.copyOf(aData, 4)).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    public static long getLong(byte[] aData)
    {
        return ByteBuffer.wrap(Arrays.copyOf(aData, 8)).order(ByteOrder.LITTLE_ENDIAN).getLong();
    }

    public static short getShort(byte[] aData)
    {
        return ByteBuffer.wrap(Arrays.copyOf(aData, 2)).order(ByteOrder.LITTLE_ENDIAN).getShort();
    }

    /**
     * Reading past the end is zero-padded. A startingIndex beyond aData.length throws.
     */
    public static int getInt(byte[] aData, int startingIndex)
    {
    	// get the 4 bytes of the array starting from startingIndex and return as an integer
        return ByteBuffer.wrap(Arrays.copyOfRange(aData, startingIndex, startingIndex + 4)).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }
}

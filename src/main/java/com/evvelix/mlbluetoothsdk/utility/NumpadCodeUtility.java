package com.evvelix.mlbluetoothsdk.utility;

import com.evvelix.mlbluetoothsdk.security.EntrySearcher;

import java.util.ArrayList;
import java.util.List;

/**
 * The NumpadCodeUtility class provides functionality for converting between number code arrays and the 64bit representation of number codes.
 */
public class NumpadCodeUtility extends EntrySearcher
{
    private static String[] DIGITS = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};

    /**
     * Deconstructs a 64-bit integral numeric code (bit field format) into an array of digits representing the code in string format
     *
     * @param numberCode the 64-bit integral numeric code, the low nibble holding the digit count followed by one digit per nibble
     * @return the array of digits representing the code
     */
    public static String[] convertNumpadCode(long numberCode)
    {
        // The low nibble is the digit count. Unlike arrow codes, no leading entry is added on
        // decode.
        long length = 15L & numberCode;
        long nibbles = numberCode >> 4;
        List<String> digits = new ArrayList<>();

        for (int j = 0; j < length; ++j)
        {
            // A nibble from 10 to 15 indexes past DIGITS and throws
            // ArrayIndexOutOfBoundsException.
            digits.add(DIGITS[(int)nibbles & 15]);
            nibbles >>= 4;
        }

        return digits.toArray(new String[0]);
    }

    /**
     * Creates a 64-bit numeric code (bit field format) from the given array of digits
     *
     * @param digits the access code, each entry a single digit "0" to "9" encoded as one 4-bit nibble
     * @return the 64-bit integral numbercode with the digit count in the low nibble followed by the digits
     */
    public static long buildNumpadCode(String[] digits)
    {
        short arrayLength = (short)digits.length;
        long code = 0;

        for (int i = 0; i < arrayLength; i++)
        {
            // The value is cast to long before shifting, so digits past the eighth are not lost to
            // int wraparound. Example: {"1","2","3"} gives 0x321.
            long val = (long) findEntry(DIGITS, digits[i]) << 4 * i;
            code |= val;
        }

        // After the shift, 0x321 becomes 0x3210, and OR-ing the count 3 gives 0x3213. At most 15
        // digits fit beside the count.
        code = code << 4;
        code = code | (long)arrayLength;

        return code;
    }
}

package com.evvelix.mlbluetoothsdk.utility;

import com.evvelix.mlbluetoothsdk.security.EntrySearcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The ArrowCodeUtility class provides functionality for converting between arrow code arrays and the 32bit representation of arrow codes.
 */
public class ArrowCodeUtility extends EntrySearcher
{
    // Throughout this class dir represents the value of the code encoded as a bit field
    // dirs represents the array of names which represent the value of the code encoded as a string array

    private static String[] DIRECTIONS = { "U", "R", "D", "L" };

    /**
     * Decodes a 32-bit arrow code (bit field format) into an array of directions.
     * @param dir bit field whose low 4 bits hold the number of encoded directions, followed by 2 bits per direction
     * @return the directions encoded by dir, each 2-bit value mapping to "U", "R", "D" or "L", preceded by a leading "U"
     */
    public static String[] convertArrowCode(int dir)
    {
        // The low nibble is the count of encoded directions, 0 to 15. Two bits per direction
        // follow it.
        int length = dir & 0x0f;
        dir = dir >> 4;

        List<String> dirs = new ArrayList<>();
        for (int i = 0; i < length; i++)
        {
            dirs.add(DIRECTIONS[dir & 0x03]);
            dir = dir >> 2;
        }
        // The leading "U" is never stored in the bit field, so it is prepended here.
        // buildArrowCode drops the first entry to match.
        dirs.add(0, "U");
        return dirs.toArray(new String[0]);
    }

    /**
     * Creates a 32-bit arrow code (bit field format) from the given array of directions.
     *
     * @param dirs the arrow code, each entry one of "U", "R", "D" or "L"; the first entry is not encoded
     * @return the bit field with the direction count in the low 4 bits, followed by 2 bits per direction
     */
    public static int buildArrowCode(String[] dirs)
    {
        // The first entry is skipped. An empty dirs throws, because copyOfRange gets from 1 and to
        // 0.
        String[] remainingDirs = Arrays.copyOfRange(dirs, 1, dirs.length);
        short arrayLength = (short)remainingDirs.length;
        int code = 0;
        for (int i = 0; i < arrayLength; i++)
        {
            // Example: {"U","R","D"} encodes R=1 and D=2<<2, giving 9. Shifting by 4 gives 144,
            // and OR-ing the count 2 gives 146 (0x92).
            int val = findEntry(DIRECTIONS, remainingDirs[i].toUpperCase()) << 2 * i;
            code = code | val;
        }
        code = code << 4;
        // The count keeps only its low 4 bits.
        code = code | arrayLength & 0x0f;
        return code;
    }
}

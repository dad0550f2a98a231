/*
 * Static helpers for device IDs as text: a digits-only test, an all-zeros test, a decimal form
 * padded to ten digits and an uppercase hex form padded to eight. The last three methods forward
 * to the first helpers.
 */
package com.dalvora.sweblelocksystem.dkeysdk.database;

import android.text.TextUtils;

import java.text.DecimalFormat;

/**
 * DEVICE ID FORMATTER
 */
public class DeviceIdFormatter {
    public static boolean isNumeric(String value) {
        return TextUtils.isDigitsOnly(value);
    }

    public static boolean isAllZeros(String id) {
      return id.matches("^0*$");
    }

    public static String toPaddedDecimal(long id) {
        String strId = String.valueOf(id);
        // Ids shorter than ten characters fit in an int, because the largest is 999999999. So 42
        // gives "0000000042" and -5 gives "-0000000005".
        if(strId.length() < 10) {
            return(new DecimalFormat("0000000000")).format((int)id);
        }
        return Long.toString(id);
    }

    public static String toPaddedHex(Long deviceId) {
        // Negative ids come out as 16 unsigned hex digits, and 255 becomes "000000FF". A null
        // deviceId throws when it is unboxed.
        String deviceIdHex = Long.toHexString(deviceId);
        if(deviceIdHex.length() < 8) {
            String zeros = "00000000";
            deviceIdHex = zeros.substring(0, 8 - deviceIdHex.length()) + deviceIdHex;
        }
        return deviceIdHex.toUpperCase();
    }

    // The names the controllers and procedures use for the members above.
    public static String format(long id) {
        return toPaddedDecimal(id);
    }

    public static String formatDeviceId(long id) {
        return toPaddedDecimal(id);
    }

    public static boolean isDigitsOnly(String value) {
        return isNumeric(value);
    }
}

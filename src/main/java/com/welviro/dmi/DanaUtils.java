/*
 * Provides static logging helpers that take any number of objects of any type, plus a hex
 * formatter that callers use to render byte arrays inside those log calls.
 */
package com.welviro.dmi;

class DanaUtils {

    static final private boolean LOG_ENABLED = false;
    static final private boolean VERBOSE = true;

    static void logError(Object ...messages) {
    }

    static void logWarning(Object ...messages) {
    }

    static void logInfo(Object ...messages) {
    }

    static void logDebug(Object ...messages) {
    }

    static void logVerbose(Object ...messages) {
    }


    private static String concat(Object ...messages) {
        StringBuilder sb = new StringBuilder();
        for (int i=0; i<messages.length; i++) {
            String nextString = "" + messages[i];
            sb.append(nextString);
        }
        return sb.toString();
    }

    private static byte parseHexByte(String hexString) {
        return (byte) (Integer.parseInt(hexString, 16) & 0xFF);
    }

    /**
     * Formats each byte as two uppercase hex digits followed by a space. For example, {0x0A, 0xFF}
     * gives "0A FF " with a trailing space, an empty array gives an empty string, and null gives
     * the text null.
     */
    static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        String result = "";

        for (int i = 0; i < bytes.length; i++) {

            result += String.format("%02X ", bytes[i]);
        }
        return result;
    }

}

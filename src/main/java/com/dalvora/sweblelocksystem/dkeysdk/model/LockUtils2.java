/*
 * Holds static helpers that build short names for a SweDevice and convert between bytes and hex
 * text. The name helpers use the last four characters of the local name or the decimal device id.
 * batteryPercent maps a raw battery level, as stored by LockState2, onto a few fixed percentages.
 */
package com.dalvora.sweblelocksystem.dkeysdk.model;

public class LockUtils2 {
    private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();


    public static String getDeviceName(SweDevice lock) {

        // Ids with more than four decimal digits give the last four, for example 1234567 gives
        // "Device 4567". Shorter ids go through getDeviceLabel with an extra space, so 42 without
        // a long local name gives "Device  0042".
        if (Long.toString(lock.getDeviceId()).length()>4) {
            return "Device " + Long.toString(lock.getDeviceId()).substring(Long.toString(lock.getDeviceId()).length() - 4);
        }

        return "Device " + " " + getDeviceLabel(lock);
    }


    /**
     * A local name is used only if it is longer than four characters, and then only its last four;
     * shorter names fall through to the id. getLocalName must not return null.
     */
    public static String getDeviceLabel(SweDevice lock) {
        // Use Local name
        if (!lock.getLocalName().isEmpty()) {
            if (lock.getLocalName().length()>4) {
                return lock.getLocalName().substring(lock.getLocalName().length() - 4, lock.getLocalName().length());
            }
        }
        if (Long.toString(lock.getDeviceId()).length()>4) {
            return Long.toString(lock.getDeviceId()).substring(Long.toString(lock.getDeviceId()).length() - 4);
        }
        // Ids of at most four digits are zero-padded, for example 7 gives "0007".
        return String.format("%04d", lock.getDeviceId());
    }

    public static String getDisplayName(SweDevice lock) {

        // Use the device name
        if (!lock.isDeviceNameEmpty())
            return lock.getDeviceName();

        // Use Local name
        if (!lock.getLocalName().isEmpty())
            return lock.getLocalName();

        // Build a name, showing the 4 last digits of lockId (e.g. Device 3412)
        if (lock.getDeviceName() == null ||
               lock.getDeviceName().isEmpty()) {
            // Reached only when isDeviceNameEmpty is true and the local name is empty; the id must
            // have more than four digits to give a built name.
            if (Long.toString(lock.getDeviceId()).length()>4) {
                return "Device " + Long.toString(lock.getDeviceId()).substring(Long.toString(lock.getDeviceId()).length() - 4);
            }
        }
        // Otherwise the device name itself is returned, which can be null or empty.
        return lock.getDeviceName();
    }



    // ==============
    // Utils
    // ==============
    public static String toHex(byte[] bytes) {
        // Each byte becomes two uppercase characters, high nibble first.
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF stops sign extension: (byte)0xA5 is -91, and v becomes 165, giving
            // "A5".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_CHARS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_CHARS[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static byte[] fromHex(String s) {
        int len = s.length();
        // Two characters make one byte, and Character.digit accepts either case, so "0aFF" gives
        // {0x0A, (byte)0xFF}. An odd length makes charAt(i+1) throw, and a non-hex character makes
        // digit return -1, which is folded into the byte without an error.
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Steps are: 28 and up give 100, 25 to 27 give 75, 23 to 24 give 50, 20 to 22 give 25, 18 to
     * 19 give 5, and 1 to 17 give 1. A level of 0 or below, including the unset -1 of LockState2,
     * keeps the starting value of 100.
     */
    public static int batteryPercent(int batteryLevel){
        int r=100;
        if (batteryLevel >= 28){
            r = 100;
        }
        else if (batteryLevel >= 25){
            r = 75;
        }else if (batteryLevel >= 23){
            r = 50;
        }else if (batteryLevel >= 20){
            r = 25;
        }else if (batteryLevel > 17){
            r = 5;
        }else if (batteryLevel > 0){
            r = 1;
        }


        return r;
    }




}

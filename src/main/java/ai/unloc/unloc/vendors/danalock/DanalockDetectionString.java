package ai.unloc.unloc.vendors.danalock;

import java.util.Arrays;
import java.util.Map;

public class DanalockDetectionString {

    // Helper function for converting byte array to hex string.
    private static String byteArrayToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for(byte b: bytes)
            sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * Returns null unless exactly 6 bytes are given.
     */
    private static String detectionStringFromDeviceSerial(byte[] serial) {
        // Only deffer to this vendor if the array is defined (not null) and of
        // length 6.
        if  (serial == null || serial.length != 6) {
            return null;
        }
        // create "danalock:123456abcdef"
        return "danalock"+":"+(byteArrayToHex (serial));
    }

    /**
     * copyOfRange pads with zeros when fewer than 6 bytes are given, and ignores any bytes past
     * the sixth.
     */
    public static String stringFromLockSerialNumber(byte[] lockSerialNumber) {
        if (lockSerialNumber == null) {
            return null;
        }
        // Only care about the first 6 characters of the serial number
        byte[] firstSixBytes = Arrays.copyOfRange(lockSerialNumber, 0, 6);
        // and return a representative string.
        return detectionStringFromDeviceSerial (firstSixBytes);
    }
    public static String stringFromManufacturerData(Map<Integer, byte[]> manufacturerData) {
        int dana_manufacturer_id = 0x0001c8;
        // The manufacturer data array is at key 456
        byte[] danalockData = manufacturerData.get(dana_manufacturer_id);
        if (danalockData != null && (danalockData.length) >= 8) {
            // Copy byte 1 and then (7-1=6 bytes).
            byte[] lockSerialNumber = Arrays.copyOfRange(danalockData, 1, 8);
            return DanalockDetectionString.stringFromLockSerialNumber (lockSerialNumber);
        }
        return null;
    }
}

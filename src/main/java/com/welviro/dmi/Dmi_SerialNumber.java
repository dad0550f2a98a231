package com.welviro.dmi;

import java.util.Arrays;

/**
 * A wrapper object for a Serial Number.
 * Serial Number is a six byte value normaly represented as a string of bytes separted by colons
 * i.e. 01:02:03:04:05:06
 */
public class Dmi_SerialNumber {
    byte[] serialBytes = new byte[6];

    private Dmi_SerialNumber() {
    }

    private static byte parseHexByte(String hexstring) {
        return (byte) (Integer.parseInt(hexstring, 16) & 0xFF);
    }

    /**
     * A Colon-separated representation of the serial number. e.g. 01:02:03:04:05:06
     *
     * @return a colon separated string of bytes in lowercase
     */
    public String colonSeparatedString() {
        return String.format("%02x:%02x:%02x:%02x:%02x:%02x", serialBytes[0], serialBytes[1], serialBytes[2],
                serialBytes[3], serialBytes[4], serialBytes[5]);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Dmi_SerialNumber) {
            Dmi_SerialNumber other = (Dmi_SerialNumber) obj;
            return Arrays.equals(serialBytes, other.serialBytes);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(serialBytes);
    }

    public byte[] getBytes() {
        return serialBytes;
    }

    public Dmi_SerialNumber(int serial) {

        Arrays.fill(serialBytes = new byte[6], (byte) 0);           //set all bytes to zero

        serialBytes[0] = (byte) (serial);      // least significant byte
        serialBytes[1] = (byte) (serial >> 8);  //next significant byte
        serialBytes[2] = (byte) (serial >> 16);  //next significant byte
        serialBytes[3] = (byte) (serial >> 24);  //next significant byte
        serialBytes[4] = (byte) ((long) serial >> 32);  //next significant byte
        serialBytes[5] = (byte) ((long) serial >> 40); //this is the most significant byte
    }

    /**
     * Create a serial number by copying a number of byte values directly.
     * This is used by the BroadcastContent
     *
     * @param serialBytes - serial number byte array is must be 6 bytes long
     */
    public Dmi_SerialNumber(byte[] serialBytes) {
        if (serialBytes.length != 6) {
            throw new RuntimeException("Wrong number of bytes in constructing serialNumber instance, size: " + serialBytes.length);
        }
        this.serialBytes = serialBytes;
    }

    /**
     * Parse a serial number from a colon separated string.
     * Exceptions may be generated if the first six bytes are not possible to
     * parse from the received string.
     *
     * @param colonSeparatedString The colon separated string representing the serial
     *                             number of the broadcasting device. Any string not
     *                             following this convention leads to unexpected results
     */
    public Dmi_SerialNumber(String colonSeparatedString) {
        String[] serialStringBytes = colonSeparatedString.split(":");
        serialBytes = new byte[]{
                parseHexByte(serialStringBytes[0]),
                parseHexByte(serialStringBytes[1]),
                parseHexByte(serialStringBytes[2]),
                parseHexByte(serialStringBytes[3]),
                parseHexByte(serialStringBytes[4]),
                parseHexByte(serialStringBytes[5])
        };
    }

}

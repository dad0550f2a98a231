/*
 * Immutable holder for one parsed advertisement record: its length, its type and its raw bytes,
 * exposed through getters and a debug string.
 */
package com.evvelix.mlbluetoothsdk.bluetoothscanner;

public class AdvertisementRecord {
    private final int length;
    private final AdvertisementType type;
    private final byte[] data;

    AdvertisementRecord(int length, AdvertisementType type, byte[] data) {
        this.length = length;
        this.type = type;
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public int getLength() {
        return length;
    }

    public AdvertisementType getType() {
        return type;
    }

    @Override
    public String toString() {
        // Concatenating the byte array prints its type and identity hash code, not its bytes; a
        // null type makes this throw.
        return "[Record length: " + length + "\n" +
                " data: " + data + "\n" +
                " type: " + type.getDescription();
    }

}

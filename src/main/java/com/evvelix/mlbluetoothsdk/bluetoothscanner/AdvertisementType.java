package com.evvelix.mlbluetoothsdk.bluetoothscanner;

/** The advertisement data types the SDK reads, with their Bluetooth AD type codes. */
public enum AdvertisementType {
    FLAGS(0x01, "Flags"),
    UUID128_INCOMPLETE(0x06, "Incomplete list of 128-bit service UUIDs"),
    UUID128(0x07, "Complete list of 128-bit service UUIDs"),
    MANUFACTURER_SPECIFIC_DATA(0xFF, "Manufacturer specific data");

    private final int code;
    private final String description;

    AdvertisementType(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    /** The type for an AD type code, or null for a type the SDK does not read. */
    static AdvertisementType fromCode(int code) {
        for (AdvertisementType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return null;
    }
}

package net.dalsalix.mc.ble;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Reads the AD structures of BLE advertising data (length, type, data). */
public class BleAdvertisingUtils {

    private static final int AD_TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF;

    /**
     * The data of each manufacturer-specific structure, without its 2-byte company id, in the
     * order they come. A zero length ends the data, as the padding after the last structure.
     */
    public static List<byte[]> getManufacturerSpecificDataFromAdvertising(byte[] advertisingData) {
        List<byte[]> result = new ArrayList<>();
        int offset = 0;
        while (offset < advertisingData.length) {
            int length = advertisingData[offset] & 0xFF;
            if (length == 0 || offset + 1 + length > advertisingData.length)
                break;
            if ((advertisingData[offset + 1] & 0xFF) == AD_TYPE_MANUFACTURER_SPECIFIC_DATA && length >= 3)
                result.add(Arrays.copyOfRange(advertisingData, offset + 4, offset + 1 + length));
            offset += 1 + length;
        }
        return result;
    }
}

package com.evvelix.mlbluetoothsdk.bluetoothscanner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Splits a raw advertisement into its records: each is a length byte, a type byte and length - 1
 * data bytes; a zero length ends the advertisement. Types the SDK does not read are skipped.
 */
public class AdvertisementData {
    private final Map<AdvertisementType, AdvertisementRecord> records = new HashMap<>();

    public AdvertisementData(byte[] bytes) {
        int i = 0;
        while (bytes != null && i < bytes.length) {
            int length = bytes[i] & 0xff;
            if (length == 0 || i + 1 + length > bytes.length) {
                break;
            }
            AdvertisementType type = AdvertisementType.fromCode(bytes[i + 1] & 0xff);
            if (type != null) {
                records.put(type, new AdvertisementRecord(length, type, Arrays.copyOfRange(bytes, i + 2, i + 1 + length)));
            }
            i += 1 + length;
        }
    }

    public Map<AdvertisementType, AdvertisementRecord> getRecords() {
        return records;
    }
}

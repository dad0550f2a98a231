/*
 * Builds a device description from one BLE scan result. The constructor parses the advertisement
 * into records and takes the 128-bit service UUID. It then splits the 16-byte
 * manufacturer-specific payload into company id, SKU, device id and firmware version, and sets
 * isFWBootMode by comparing the service UUID with a decoded string. Connection and session fields
 * are public and left at their defaults here. The two static counters are shared by all instances
 * and rewritten by most methods, and decode holds the SessionState lock because its loop state
 * lives in static fields there.
 */
package com.evvelix.mlbluetoothsdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanRecord;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;

import com.evvelix.mlbluetoothsdk.bluetoothscanner.AdvertisementData;
import com.evvelix.mlbluetoothsdk.bluetoothscanner.AdvertisementRecord;
import com.evvelix.mlbluetoothsdk.bluetoothscanner.AdvertisementType;
import com.evvelix.mlbluetoothsdk.bluetoothscanner.Nonce;
import com.evvelix.mlbluetoothsdk.utility.LittleEndian;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

public class ClientDevice {

    /**
     * Static and shared by every instance; each write in this class stores a sum reduced modulo
     * 128.
     */
    private static int obfuscationCounter = 0;
    private static int obfuscationSeed = 1;
    public final UUID serviceUUID;
    public BluetoothDevice bluetoothDevice;
    public int companyId;
    public int sku;
    public long deviceId;
    public int firmwareVersion;
    public boolean isFWBootMode = false;
    public Nonce nonce;
    public boolean isConnecting;
    public boolean isConnected;
    public boolean isUnlocking;
    public BluetoothGatt gatt;
    public BluetoothGattCharacteristic characteristic;
    public UUID gattServiceUUID;
    public boolean hasSession;
    /**
     * Only its low 16 bits reach the result, because decode casts each XOR result to char.
     */
    private static long decodeKey = -1053096948561421357L;

    public ClientDevice(BluetoothDevice bluetoothDevice, ScanRecord scanRecord) {

        Map<AdvertisementType, AdvertisementRecord> records = new AdvertisementData(scanRecord.getBytes()).getRecords();

        AdvertisementRecord serviceAdvRecord = records.get(AdvertisementType.UUID128);
        // Kept when the advertisement has no 128-bit service UUID record or that record is empty.
        UUID serviceUUID = UUID.fromString("");
        if (serviceAdvRecord != null) {
            byte[] serviceRawData = serviceAdvRecord.getData();

            if (serviceRawData.length > 0) {
                ByteBuffer bb = ByteBuffer.wrap(serviceRawData, 0, 16).order(ByteOrder.LITTLE_ENDIAN);

                // The record stores the UUID least significant byte first; reading two
                // little-endian longs and passing the second as the most significant half reverses
                // all 16 bytes, so byte 15 of the record becomes the first byte of the UUID's
                // string form.
                long high = bb.getLong();
                long low = bb.getLong();
                serviceUUID = new UUID(low, high);
            }
        }
        this.serviceUUID = serviceUUID;
        // Without manufacturer data the object keeps only serviceUUID, while bluetoothDevice stays
        // null and all ids stay 0.
        if (records.get(AdvertisementType.MANUFACTURER_SPECIFIC_DATA) == null) {
            return;
        }

        byte[] btManufacturerSpecificData;
        try {
            btManufacturerSpecificData = records.get(AdvertisementType.MANUFACTURER_SPECIFIC_DATA).getData();

            // Only a payload of exactly 16 bytes matches the layout below; any other length leaves
            // bluetoothDevice null.
            if (btManufacturerSpecificData.length != 16) {
                return;
            }
        } catch (Exception e) {
            return;
        }
        this.bluetoothDevice = bluetoothDevice;
        try {
            /*
             ---------------------------------------------------
             | 2 bytes | 4 bytes | 6 bytes |      4 bytes     | = 16 bytes of data
             ---------------------------------------------------
             | c_id    |   sku   | dev_id  |      version     |
             ---------------------------------------------------
        */


            byte[] company_id_bytes = Arrays.copyOfRange(btManufacturerSpecificData, 0, 2);
            this.companyId = LittleEndian.getInt(company_id_bytes);

            byte[] sku_bytes = Arrays.copyOfRange(btManufacturerSpecificData, 2, 6);
            this.sku = LittleEndian.getInt(sku_bytes);

            byte[] device_id_bytes = Arrays.copyOfRange(btManufacturerSpecificData, 6, 12);
            // Six bytes do not fit an int, so the device id is read as a long.
            this.deviceId = LittleEndian.getLong(device_id_bytes);

        } catch (Exception e) {
            // A parse failure keeps the fields parsed so far, with firmwareVersion 0 and
            // isFWBootMode false.
            return;
        }

        byte[] firmwareVersionBytes = Arrays.copyOfRange(btManufacturerSpecificData, 12, 16);

        // Example: bytes 01 02 00 00 read little-endian give 0x0201 = 513.
        ByteBuffer wrapped = ByteBuffer.wrap(firmwareVersionBytes);
        wrapped.order(ByteOrder.LITTLE_ENDIAN); // big-endian by default
        this.firmwareVersion = wrapped.getInt();

        long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
        // Elapsed time since boot is positive, so signum gives 1 and the multiplier is 509, the
        // same one isValidProduct passes in its second check.
        String val = decode("", 510 - Long.signum(elapsedRealtimeNanos));
        String interned_val = val.intern();
        // The comparison uses serviceUUID's canonical lowercase hyphenated string form.
        isFWBootMode = (interned_val.equals(this.serviceUUID.toString()));

    }

    /**
     * Returns true when str equals either of two decoded strings, each interned before equals. The
     * first multiplier is 43481 because getAbsoluteGravity(0, 0) returns 0, and the second is 509
     * because normalizeMetaState(0) returns 0.
     */
    public static boolean isValidProduct(final String str) {

        if (!decode("", Gravity.getAbsoluteGravity(0, 0) + 43481).intern().equals(str)) {
            int index = obfuscationSeed + 99;
            obfuscationCounter = index % 128;
            int i = index % 2;
            if (!decode("", KeyEvent.normalizeMetaState(0) + 509).intern().equals(str)) {
                int index2 = obfuscationSeed + 19;
                obfuscationCounter = index2 % 128;
                if (index2 % 2 == 0) {
                    return false;
                }
                int i2 = 91 / 0;
                return false;
            }
        }
        return true;
    }

    /**
     * Formats deviceId in base 36, left-pads it with zeros to at least six characters and
     * upper-cases it; the counter updates do not change the result.
     */
    public String getDeviceIdString() {

        int index = obfuscationCounter + 61;
        obfuscationSeed = index % 128;
        int i = index % 2;
        String deviceId = Long.toString(this.deviceId, Character.MAX_RADIX);
        // Example: deviceId 35 gives "z", substring(1) of "000000" adds five zeros, and the result
        // is "00000Z".
        if (deviceId.length() < 6) {
            deviceId = "000000".substring(deviceId.length()) + deviceId;
        }
        String upperCase = deviceId.toUpperCase();
        int index2 = obfuscationCounter + 117;
        obfuscationSeed = index2 % 128;
        int i2 = index2 % 2;
        return upperCase;
    }

    /**
     * Two devices count as equal when their deviceId values match; UUID, SKU, company id and
     * firmware are not compared.
     */
    public boolean isEqualTo(ClientDevice clientDevice) {

        int index = obfuscationCounter + 111;
        obfuscationSeed = index % 128;
        boolean same = false;
        if (index % 2 != 0) {
            if (this.deviceId == clientDevice.deviceId) {
                same = true;
            }
        } else {
            int i = 29 / 0;
            if (this.deviceId == clientDevice.deviceId) {
                same = true;
            }
        }
        if (same) {
            int index2 = obfuscationCounter + 9;
            obfuscationSeed = index2 % 128;
            int i = index2 % 2;
            return true;
        }
        int index3 = obfuscationCounter + 81;
        obfuscationSeed = index3 % 128;
        int i2 = index3 % 2;
        return false;
    }

    // Decodes an obfuscated string by XOR-ing each char with its position times the multiplier and the key.
    private static String decode(String encoded, int multiplier) {
        char[] chars = encoded != null ? encoded.toCharArray() : null;
        String decoded;
        // Holding SessionState.lock stops a concurrent call from changing count and index, which
        // are static fields there, partway through the loop.
        synchronized (com.evvelix.mlbluetoothsdk.security.SessionState.lock) {
            com.evvelix.mlbluetoothsdk.security.SessionState.count = multiplier;
            char[] result = new char[chars.length];
            com.evvelix.mlbluetoothsdk.security.SessionState.index = 0;
            while (com.evvelix.mlbluetoothsdk.security.SessionState.index < chars.length) {
                // Since * binds tighter than ^, each char is XOR-ed with index*count and then with
                // decodeKey, and the long result is cut to its low 16 bits.
                result[com.evvelix.mlbluetoothsdk.security.SessionState.index] = (char) (int) (chars[com.evvelix.mlbluetoothsdk.security.SessionState.index]
                        ^ com.evvelix.mlbluetoothsdk.security.SessionState.index
                        * com.evvelix.mlbluetoothsdk.security.SessionState.count ^ decodeKey);
                com.evvelix.mlbluetoothsdk.security.SessionState.index++;
            }
            decoded = new String(result);
        }
        return decoded;
    }

}

/*
 * Turns the reply to a key-list request into three lists of DoorKey objects. The constructor moves
 * one cursor, i, through the bytes: a 2-byte bought count, a 1-byte pending count, a 1-byte
 * pending-no-pin count and a 2-byte enabled count. It then reads that many records for each group,
 * in the order pending, pending-no-pin, enabled. Each record starts with a 4-byte id and a 12-byte
 * name field decoded by decodeString, and gets its group's KeyStatus. The bought count is stored,
 * but no bought-key records are parsed.
 */
package com.dalvora.sweblelocksystem.dkeysdk.command;

import com.dalvora.sweblelocksystem.dkeysdk.database.Logger2;
import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.DoorKey;
import com.dalvora.sweblelocksystem.dkeysdk.model.KeyFeatures;
import com.dalvora.sweblelocksystem.dkeysdk.model.KeyStatus;
import com.dalvora.sweblelocksystem.dkeysdk.model.KeyType;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GetAllKeysReplyCmd extends CmdResponse {

    private static final PacketType command = PacketType.GET_ALL_KEYS_REPLY_CMD;
    private static final String TAG = "x";
    private int boughtCount;
    private int pendingCount;
    private int pendingNoPinCount;
    private int enabledCount;
    private List<DoorKey> pendingKeys = new ArrayList<>();
    private List<DoorKey> pendingNoPinKeys = new ArrayList<>();
    private List<DoorKey> enabledKeys = new ArrayList<>();

    public GetAllKeysReplyCmd(List<Byte> payloadBytes) {
        super(command);

        int i = 0;
        // This is a big-endian 16-bit read, so bytes 0x01 0x2C give (1<<8)|44 = 300. Masking with
        // 0xFF stops a negative Byte from sign-extending into the upper bits.
        boughtCount = ((payloadBytes.get(i) & 0xFF) << 8) | ((payloadBytes.get(i + 1) & 0xFF) << 0);
        i += 2;
        // The pending and no-pin counts take one byte each, so each of those groups holds at most
        // 255 records, while the enabled count below is 16 bits.
        pendingCount = payloadBytes.get(i++) & 0xFF;
        pendingNoPinCount = payloadBytes.get(i++) & 0xFF;
        enabledCount = ((payloadBytes.get(i) & 0xFF) << 8) | ((payloadBytes.get(i + 1) & 0xFF) << 0);
        i += 2;
        Logger2.logDebug("GetAllKeysReplyCmd", String.format("Bought keys: %d, pending keys: %d, pending no pin keys: %d, enabled keys: %d", boughtCount, pendingCount, pendingNoPinCount, enabledCount));

        // Each pending record is 18 bytes: a 4-byte id, a 12-byte name, one type-flags byte and
        // one features byte. If the payload is shorter than the counts promise, get throws
        // IndexOutOfBoundsException.
        for (int j = 0; j < pendingCount; ++j) {
            long keyId = 0;
            String deviceName = "";
            // The id is an unsigned big-endian 32-bit value kept in a long. Masking with 0xFFL
            // does the work in long arithmetic, so FF FF FF FF gives 4294967295 rather than -1.
            keyId = ((payloadBytes.get(i++) & 0xFFL) << 24);
            keyId |= ((payloadBytes.get(i++) & 0xFFL) << 16);
            keyId |= ((payloadBytes.get(i++) & 0xFFL) << 8);
            keyId |= ((payloadBytes.get(i++) & 0xFFL) << 0);
            // A zero first byte of the 12-byte name field means no name
            if (payloadBytes.get(i) != 0) {
                deviceName = decodeString(payloadBytes.subList(i, i + 12));
            }
            // The cursor always skips the full 12-byte field, even when no name was decoded, so
            // the next record stays aligned.
            i += 12;

            KeyType keyType = KeyType.fromFlags(payloadBytes.get(i++));
            KeyFeatures keyFeatures = KeyFeatures.fromByte(payloadBytes.get(i++));

            pendingKeys.add(new DoorKey(999, deviceName, keyId, KeyStatus.KEY_PENDING, keyType, keyFeatures));
            Logger2.logDebug("GetAllKeysReplyCmd", String.format("Added pending key with id: %d", keyId));
        }

        // These records use the same 18-byte layout as pending records; only the assigned status
        // differs.
        for (int j = 0; j < pendingNoPinCount; ++j) {
            long keyId = 0;
            String deviceName = "";
            keyId = ((payloadBytes.get(i++) & 0xFFL) << 24);
            keyId |= ((payloadBytes.get(i++) & 0xFFL) << 16);
            keyId |= ((payloadBytes.get(i++) & 0xFFL) << 8);
            keyId |= ((payloadBytes.get(i++) & 0xFFL) << 0);
            if (payloadBytes.get(i) != 0) {
                deviceName = decodeString(payloadBytes.subList(i, i + 12));
            }
            i += 12;

            KeyType keyType = KeyType.fromFlags(payloadBytes.get(i++));
            KeyFeatures keyFeatures = KeyFeatures.fromByte(payloadBytes.get(i++));

            pendingNoPinKeys.add(new DoorKey(999, deviceName, keyId, KeyStatus.KEY_PENDING_AND_NO_PIN, keyType, keyFeatures));
            Logger2.logDebug("GetAllKeysReplyCmd", String.format("Added pending no pin key with id: %d", keyId));
        }

        // Enabled records share the first 16 bytes with the other groups. Their type and features
        // bytes are read only while bytes remain, so a payload that ends right after the last name
        // still parses.
        for (int j = 0; j < enabledCount; ++j) {
            long keyId = 0;
            String deviceName = "";
            keyId = ((payloadBytes.get(i++) & 0xFFL) << 24);
            keyId |= ((payloadBytes.get(i++) & 0xFFL) << 16);
            keyId |= ((payloadBytes.get(i++) & 0xFFL) << 8);
            keyId |= ((payloadBytes.get(i++) & 0xFFL) << 0);
            if (payloadBytes.get(i) != 0) {
                deviceName = decodeString(payloadBytes.subList(i, i + 12));
            }
            i += 12;

            // Type and feature bytes are optional for enabled keys
            KeyType keyType = KeyType.fromFlags((byte)0x00);
            KeyFeatures keyFeatures = KeyFeatures.fromByte((byte)0x00);

            // The check is made separately for each byte, so a record can carry a type byte
            // without a features byte.
            if (i < payloadBytes.size()) {
                keyType = KeyType.fromFlags(payloadBytes.get(i++));

                // If fromFlags maps the type byte read from the payload to null, NORMAL_KEY is
                // used instead, which keeps keyType.name() in the log line below from failing for
                // that case.
                if (keyType == null) {
                    Logger2.logDebug(TAG, "keyType was null, setting to NORMAL KEY");
                    keyType = KeyType.NORMAL_KEY;
                }
            } else {
                Logger2.logDebug(TAG, "index was too big, use 0x00 as key type");
            }

            if (i < payloadBytes.size()) {
                keyFeatures = KeyFeatures.fromByte(payloadBytes.get(i++));
                // If the features byte read from the payload maps to null, the value for 0x00 is
                // used instead.
                if (keyFeatures == null) {
                    Logger2.logDebug(TAG, "keyFeatures was null, setting to NORMAL KEY");
                    keyFeatures = KeyFeatures.fromByte((byte) 0x00);
                }
            } else {
                Logger2.logDebug(TAG, "index was too big, use 0x00 as key features");
            }

            enabledKeys.add(new DoorKey(999, deviceName, keyId, KeyStatus.KEY_ENABLED, keyType, keyFeatures));
            Logger2.logDebug("GetAllKeysReplyCmd", String.format("Added enabled key with id: %d and deviceName: %s and type %s", keyId, deviceName, keyType.name()));
        }
    }

    /**
     * Zero bytes are turned into spaces, then the bytes are decoded as UTF-8 and trimmed. So
     * "Door" followed by eight zero bytes gives "Door", while a zero between two characters stays
     * as an inner space.
     */
    private String decodeString(List<Byte> list) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(list.size());
        Iterator it = list.iterator();
        while (it.hasNext()) {
            byte b = ((Byte) it.next()).byteValue();
            if (b == (byte) 0) {
                b = (byte) 32;
            }
            baos.write(b);
        }
        String str = "";
        try {
            str = baos.toString("UTF-8").trim();
        } catch (UnsupportedEncodingException e) {
            // If decoding fails, str stays empty, so the key gets an empty name instead of the
            // constructor aborting.
            Logger2.logException(e, "GetAllKeysReplyCmd", "");
        }
        return str;
    }

    /**
     * This returns the internal list itself, so any changes a caller makes are seen by this
     * object.
     */
    public List<DoorKey> getEnabledKeys() {
        return enabledKeys;
    }

    public int getBoughtCount() {
        return boughtCount;
    }

    public List<DoorKey> getPendingKeys() {
        return pendingKeys;
    }

    public List<DoorKey> getPendingNoPinKeys() {
        return pendingNoPinKeys;
    }
}

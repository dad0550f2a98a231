/*
 * Parses the lock's key-list reply into three lists of DoorKey objects: pending, pending without
 * PIN, and enabled. The constructor walks the byte list once with a single running index: a
 * six-byte header of counts, then each group's fixed-size records in that order. The counts
 * therefore decide where every later record starts. The getters hand out the parsed lists and the
 * bought-key count.
 */
package com.dalvora.sweblelocksystem.dkeysdk.command;

import com.dalvora.sweblelocksystem.dkeysdk.database.Logger2;
import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.SwVersion;
import com.dalvora.sweblelocksystem.dkeysdk.model.DoorKey;
import com.dalvora.sweblelocksystem.dkeysdk.model.KeyFeatures;
import com.dalvora.sweblelocksystem.dkeysdk.model.KeyStatus;
import com.dalvora.sweblelocksystem.dkeysdk.model.KeyType;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class KeyParams extends CmdResponse {
    private static final String TAG = GetAllKeysCmd.class.getSimpleName();
    private static final PacketType replyCommand = PacketType.GET_ALL_KEYS_REPLY_CMD;

    /**
     * Filled only by the constructor; the getters return these same list objects, so a caller's
     * changes show up here.
     */
    private List<DoorKey> pendingKeys = new ArrayList<> ();
    private List<DoorKey> pendingNoPinKeys = new ArrayList<> ();
    private List<DoorKey> enabledKeys = new ArrayList<> ();
    private int boughtKeyCount;
    private int pendingKeyCount;
    private int pendingNoPinKeyCount;
    private int enabledKeyCount;

    /**
     * data must hold the header plus every record the counts announce; a shorter list makes a get
     * call throw IndexOutOfBoundsException partway through parsing.
     */
    public KeyParams(List<Byte> data) {
        super (replyCommand);

        // Every name field takes 12 bytes, however short the name is.
        final int LENGTH_LOCK_NAME = 12;

        int index = 0;

        // Two bytes, high byte first: 0x01 0x2C gives 256 + 44 = 300. The & 0xFF stops a byte such
        // as 0x90 from sign-extending into a negative value.
        boughtKeyCount = (int)((long)(data.get(index++) & 0xFF) << 8 | (long)(data.get (index++) & 0xFF) << 0);
        // The two pending counts are one byte each, so at most 255 keys per group; the enabled
        // count after them uses two bytes.
        pendingKeyCount = data.get(index++) & 0xFF;
        pendingNoPinKeyCount = data.get(index++) & 0xFF;
        enabledKeyCount = (int)((long)(data.get(index++) & 0xFF) << 8 | (long)(data.get (index++) & 0xFF) << 0);

        Logger2.logDebug("GetAllKeysReplyCmd", String.format("Bought keys: %d, pending keys: %d, pending no pin keys: %d, enabled keys: %d", boughtKeyCount, pendingKeyCount, pendingNoPinKeyCount, enabledKeyCount));

        long keyId;
        String lockName;
        // Each pending record is 18 bytes: a 4-byte id, the 12-byte name, a flags byte and a
        // features byte.
        for (int i = 0; i < pendingKeyCount; i++) {
            keyId =
                    (long)(data.get(index++) & 0xFF) << 24 |
                    (long)(data.get(index++) & 0xFF) << 16 |
                    (long)(data.get(index++) & 0xFF) << 8 |
                    (long)(data.get(index++) & 0xFF) << 0;

            // A zero first byte means no name, so the name is empty, but the index still skips all
            // 12 bytes.
            byte firstLocNameByte = data.get(index);
            if (firstLocNameByte != 0x00) {
                lockName = readAsciiString(data.subList(index, index + LENGTH_LOCK_NAME));

            } else {
                lockName = "";
            }

            index += LENGTH_LOCK_NAME;

            // Pending records take type and features straight from these bytes, without the null
            // fallbacks the enabled loop applies.
            byte flags = data.get(index++);
            byte features = data.get(index++);

            KeyType keyType = KeyType.fromFlags(flags);
            KeyFeatures keyFeatures = KeyFeatures.fromByte(features);

            pendingKeys.add(new DoorKey(999, lockName, keyId, KeyStatus.KEY_PENDING, keyType, keyFeatures));

            Logger2.logDebug("GetAllKeysReplyCmd", String.format("Added pending key with id: %d", keyId));

        }

        // Same 18-byte layout as the pending loop; only the status KEY_PENDING_AND_NO_PIN differs.
        for (int i = 0; i < pendingNoPinKeyCount; i++) {
            keyId =
                    (long)(data.get(index++) & 0xFF) << 24 |
                            (long)(data.get(index++) & 0xFF) << 16 |
                            (long)(data.get(index++) & 0xFF) << 8 |
                            (long)(data.get(index++) & 0xFF) << 0;

            byte firstLocNameByte = data.get(index);
            if (firstLocNameByte != 0x00) {
                lockName = readAsciiString(data.subList(index, index + LENGTH_LOCK_NAME));
            } else {
                lockName = "";
            }
            index += LENGTH_LOCK_NAME;
            byte flags = data.get(index++);
            byte features = data.get(index++);

            KeyType keyType = KeyType.fromFlags(flags);
            KeyFeatures keyFeatures = KeyFeatures.fromByte(features);

            pendingNoPinKeys.add(new DoorKey(999, lockName, keyId,
                    KeyStatus.KEY_PENDING_AND_NO_PIN, keyType, keyFeatures));
            Logger2.logDebug("GetAllKeysReplyCmd", String.format("Added pending no pin key with id: %d", keyId));
        }

        // Enabled records are 21 bytes: the same id, name, type and features, then three software
        // version bytes.
        for (int i = 0; i < enabledKeyCount; i++) {
            keyId =
                    (long)(data.get(index++) & 0xFF) << 24 |
                            (long)(data.get(index++) & 0xFF) << 16 |
                            (long)(data.get(index++) & 0xFF) << 8 |
                            (long)(data.get(index++) & 0xFF) << 0;

            if (data.get(index) != 0x00) {
                lockName = readAsciiString(data.subList(index, index + LENGTH_LOCK_NAME));
            } else {
                lockName = "";
            }

            index += LENGTH_LOCK_NAME;

            // These defaults apply when the list ends before the type or features byte.
            KeyType keyType = KeyType.fromFlags((byte) 0x00);
            KeyFeatures keyFeatures = KeyFeatures.fromByte((byte) 0x00);

            if (index < data.size()) {
                keyType = KeyType.fromFlags(data.get(index++));
                // If fromFlags returns null, NORMAL_KEY is used, so keyType.name() in the log
                // below does not throw.
                if (keyType == null) {
                    Logger2.logDebug(TAG, "keyType was null, setting to NORMAL KEY");
                    keyType = KeyType.NORMAL_KEY;
                }
            } else {
                Logger2.logDebug(TAG, "index was too big, use 0x00 as key type");
            }
            if (index < data.size()) {
                keyFeatures = KeyFeatures.fromByte(data.get(index++));
                // A null from fromByte falls back to the features for 0x00.
                if (keyFeatures == null) {
                    Logger2.logDebug(TAG, "keyFeatures was null, setting to NORMAL KEY");
                    keyFeatures = KeyFeatures.fromByte((byte) 0x00);
                }
            } else {
                Logger2.logDebug(TAG, "index was too big, use 0x00 as key features");
            }

            // The three bytes are passed to SwVersion in the order read.
            byte address0 = data.get(index++);
            byte address1 = data.get(index++);
            byte address2 = data.get(index++);

            enabledKeys.add(new DoorKey(999, lockName, keyId, KeyStatus.KEY_ENABLED,
                    keyType, keyFeatures, new SwVersion(address0, address1, address2)));

            Logger2.logDebug("GetAllKeysReplyCmd", String.format("Added enabled key with id: %d and deviceName: %s and type %s",
                    keyId, lockName, keyType.name()));
        }
    }

    public List<DoorKey> getEnabledKeys() {
        return enabledKeys;
    }

    /**
     * Zero bytes become spaces so that trim removes the padding after a short name; a zero inside
     * a name stays as a space. If decoding with the named charset throws, the exception is logged
     * and an empty string is returned.
     */
    private String readAsciiString(List<Byte> bytes) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(bytes.size());

        for (byte b : bytes) {
            if (b == 0x00) {
                b = 0x20;
            }
            baos.write(b);
        }

        String s = "";

        try {
            s = baos.toString("ISO_8859_1");

            return s.trim();
        } catch (UnsupportedEncodingException e) {
            Logger2.logException(e, "GetAllKeysReplyCmd", "");
        }

        return s;
    }

    public int getBoughtKeyCount() {
        return boughtKeyCount;
    }

    public List<DoorKey> getPendingKeys() {
        return pendingKeys;
    }

    public List<DoorKey> getPendingNoPinKeys() {
        return pendingNoPinKeys;
    }
}

package com.dalvora.sweblelocksystem.dkeysdk.b.response;

import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.KeyFeatures;
import com.dalvora.sweblelocksystem.dkeysdk.model.KeyStatus;
import com.dalvora.sweblelocksystem.dkeysdk.model.KeyType;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;

import java.util.List;

/**
 * Create pending association response v4
 *
 */
public class CreatePendingAssociationResponseV4 extends CmdResponse {

    /**
     * Type of this response
     */
    private static final PacketType responseType = PacketType.CREATE_PENDING_ASSOCIATION_RSP_V4;

    /**
     * Key id as hex string
     */
    private String hexId;

    /**
     * Lock user type
     */
    private KeyType keyRole;

    /**
     * Owner type
     */
    private KeyFeatures ownerType;

    /**
     * Device id, default 0
     */
    private long deviceId;

    /**
     * Constructor, sets response code, byte-list
     *
     * @param data byte list decrypted data
     */
    public CreatePendingAssociationResponseV4(List<Byte> data) {
        super(responseType);
        int index = 0;
        StringBuilder dataString = new StringBuilder(8);

        for (int i = 0; i < 8; i++) {
            // Each byte becomes two uppercase hex digits, so eight bytes give a 16-character id. A
            // Byte is formatted as unsigned, so (byte) 0xAB gives "AB", not a negative value.
            dataString.append(String.format("%02X", (byte) data.get(index++)));
        }
        hexId = dataString.toString();
        // Byte 8 holds the role flags, bytes 9 to 12 the big-endian device id and byte 13 the
        // owner type, so at least 14 bytes are needed.
        keyRole = KeyType.fromFlags(data.get(index++));
        deviceId = (data.get(index++) & 0xFFL) << 24;
        deviceId |= (data.get(index++) & 0xFFL) << 16;
        deviceId |= (data.get(index++) & 0xFFL) << 8;
        deviceId |= (data.get(index++) & 0xFFL) << 0;
        ownerType = KeyFeatures.fromByte(data.get(index++));

        String deviceName = "Device " + deviceId;
    }

    /**
     * Getter for key-id
     *
     * @return setting
     */
    public String getHexId() {
        return this.hexId;
    }

    /**
     * Getter for device-id
     *
     * @return setting
     */
    public long getDeviceId() {
        return this.deviceId;
    }

    /**
     * Getter for owner-type
     *
     * @return setting
     */
    public KeyFeatures getOwnerType() {
        return this.ownerType;
    }

    /**
     * Getter for Status
     *
     * @return setting
     */
    public KeyStatus getStatus() {
        // Always reports KEY_PENDING. No status byte is read from the payload of this version.
        return KeyStatus.KEY_PENDING;
    }

    /**
     * Getter for Key-type
     *
     * @return setting
     */
    public KeyType getKeyRole() {
        return this.keyRole;
    }
}

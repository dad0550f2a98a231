/*
 * Parses a decrypted create-pending-association reply into a response object by reading fixed
 * offsets in order with one running index, and keeps the device id.
 */
package com.dalvora.sweblelocksystem.dkeysdk.b.response;

import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.KeyStatus;
import com.dalvora.sweblelocksystem.dkeysdk.model.KeyType;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;

import java.util.List;

/**
 * Create pending association response
 *
 */
public class CreatePendingAssociationResponse extends CmdResponse {

    /**
     * Type of this response
     */
    private static final PacketType responseType = PacketType.CREATE_PENDING_ASSOCIATION_RSP;

    /**
     * Device id, default 0
     */
    private long deviceId;

    /**
     * Constructor, sets response code, byte-list
     *
     * @param data byte list decrypted data
     */
    public CreatePendingAssociationResponse(List<Byte> data) {
        super(responseType);
        int index = 0;

        // Key identifier as string
        StringBuilder dataString = new StringBuilder(8);
        // The loop moves index past bytes 0–7, so the status byte read next sits at offset 8 and
        // the key type at offset 9.
        for (int i = 0; i < 8; i++, index++) {
            dataString.append((char) (byte) data.get(index));
        }

        String keyIdHex = dataString.toString();
        short keyIdString = data.get(6);
        short shortString = data.get(7);

        KeyStatus status = KeyStatus.fromCode(data.get(index++));
        KeyType keyType = KeyType.fromFlags(data.get(index++));

        // Bytes 10–13 form deviceId in big-endian order, so the list needs at least 14 entries.
        // Masking with 0xFFL stops sign extension, so the bytes 0x00 0x00 0x01 0xFF give 511.
        deviceId  = (data.get(index++) & 0xFFL) << 24;
        deviceId |= (data.get(index++) & 0xFFL) << 16;
        deviceId |= (data.get(index++) & 0xFFL) << 8;
        deviceId |= (data.get(index++) & 0xFFL) << 0;

        String deviceName = "Device " + deviceId;
    }
}

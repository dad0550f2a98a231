/*
 * Builds the packet that asks the peer to create a pending association for a device. The device is
 * given by serial number, entry type and access level, followed by a mode byte chosen from the
 * force flag and the entry type.
 */
package com.dalvora.sweblelocksystem.dkeysdk.command;

import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.DeviceType;
import com.dalvora.sweblelocksystem.dkeysdk.model.KeyFeatures;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;

public class CreatePendingAssociationCmd extends CmdResponse {

    private static final PacketType COMMAND_TYPE = PacketType.CREATE_PENDING_ASSOCIATION_CMD;

    private long serialNumber;
    private DeviceType entryType;
    private KeyFeatures accessLevel;
    private boolean forceAssociation = false;

    public CreatePendingAssociationCmd(long serialNumber, DeviceType entryType, KeyFeatures accessLevel, boolean forceAssociation) {
        super(COMMAND_TYPE);
        this.serialNumber = serialNumber;
        this.entryType = entryType;
        this.accessLevel = accessLevel;
        this.forceAssociation = forceAssociation;
    }

    @Override
    public byte[] toBytes() {
        // The packet is 9 bytes: the code, a length of 7, four big-endian serial bytes, the entry
        // type, the access level and the mode byte.
        byte[] bytes = new byte[9];

        bytes[0] = packetType.getCode();
        bytes[1] = 7;

        bytes[2] = (byte) ((serialNumber >> 24) & 0xFF);
        bytes[3] = (byte) ((serialNumber >> 16) & 0xFF);
        bytes[4] = (byte) ((serialNumber >> 8) & 0xFF);
        bytes[5] = (byte) ((serialNumber) & 0xFF);

        bytes[6] = entryType.getCode();
        bytes[7] = accessLevel.toByte();

        // The force flag takes priority and gives mode 2. Without it, a keypad gives 0 and any
        // other entry type gives 1.
        if (forceAssociation)
            bytes[8] = 2;
        else if (entryType == DeviceType.KEYPAD)
            bytes[8] = 0;
        else
            bytes[8] = 1;

        return bytes;
    }
}

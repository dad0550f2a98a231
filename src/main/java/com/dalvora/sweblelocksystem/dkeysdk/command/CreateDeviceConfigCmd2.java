/*
 * Builds the outgoing device-configuration packet in its shorter layout. The constructor only
 * stores the serial number, detector and key codes, name and access level, and toBytes lays them
 * out after the packet code and a length byte.
 */
package com.dalvora.sweblelocksystem.dkeysdk.command;

import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.DetectorSide;
import com.dalvora.sweblelocksystem.dkeysdk.model.DoorType;
import com.dalvora.sweblelocksystem.dkeysdk.model.KeyFeatures;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;

public class CreateDeviceConfigCmd2 extends CmdResponse {

    private static final PacketType COMMAND_TYPE = PacketType.CREATE_DEVICE_CONFIG_CMD;

    private long serialNumber;
    private DoorType detectorType;
    private DetectorSide keyType;
    private String name;
    private KeyFeatures accessLevel;

    public CreateDeviceConfigCmd2(long serialNumber, DoorType detectorType, DetectorSide keyType, String name, KeyFeatures accessLevel) {
        super(COMMAND_TYPE);
        this.serialNumber = serialNumber;
        this.detectorType = detectorType;
        this.keyType = keyType;
        this.name = name;
        this.accessLevel = accessLevel;
    }

    @Override
    public byte[] toBytes() {
        // The packet is 21 bytes: the code, a length of 19 for the bytes that follow, four serial
        // bytes, three one-byte codes and a 12-byte name field whose unused bytes stay zero.
        byte[] bytes = new byte[21];

        bytes[0] = packetType.getCode();
        bytes[1] = 19;

        // Only the low 32 bits of the serial are sent, in big-endian order, so 0x01020304 becomes
        // 01 02 03 04.
        bytes[2] = (byte) ((serialNumber >> 24) & 0xFF);
        bytes[3] = (byte) ((serialNumber >> 16) & 0xFF);
        bytes[4] = (byte) ((serialNumber >> 8) & 0xFF);
        bytes[5] = (byte) ((serialNumber) & 0xFF);

        bytes[6] = detectorType.getCode();
        bytes[7] = keyType.getCode();
        bytes[8] = accessLevel.toByte();
        // At most 12 name bytes are copied, so a longer name is cut off; the bytes come from the
        // platform default charset.
        System.arraycopy(name.getBytes(), 0, bytes, 9, Math.min(name.getBytes().length, 12));

        return bytes;
    }
}

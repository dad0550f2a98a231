/*
 * Builds the device-configuration packet in its longer layout, which adds a config byte ahead of
 * the detector and key codes. The constructor only stores the values, and toBytes encodes them in
 * one pass into a fixed-size array.
 */
package com.dalvora.sweblelocksystem.dkeysdk.command;

import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.DetectorSide;
import com.dalvora.sweblelocksystem.dkeysdk.model.DoorType;
import com.dalvora.sweblelocksystem.dkeysdk.model.KeyFeatures;
import com.dalvora.sweblelocksystem.dkeysdk.model.KeyType;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;
import java.nio.charset.StandardCharsets;

public class CreateDeviceConfigFullCmd extends CmdResponse {

    private static final PacketType COMMAND_TYPE = PacketType.CREATE_DEVICE_CONFIG_CMD;

    private long serialNumber;
    private DoorType detectorType;
    private DetectorSide keyType;
    private String name;
    private KeyFeatures accessLevel;
    private KeyType config;

    public CreateDeviceConfigFullCmd(long serialNumber, DoorType detectorType, DetectorSide keyType, String name, KeyFeatures accessLevel, KeyType config) {
        super(COMMAND_TYPE);
        this.serialNumber = serialNumber;
        this.detectorType = detectorType;
        this.keyType = keyType;
        this.name = name;
        this.accessLevel = accessLevel;
        this.config = config;
    }

    @Override
    public byte[] toBytes() {
        // The packet is 22 bytes: the code, a length of 20 for the bytes that follow, four
        // big-endian serial bytes, four one-byte codes and a 12-byte name field padded with zeros.
        byte[] bytes = new byte[22];

        bytes[0] = packetType.getCode();
        bytes[1] = 20;

        bytes[2] = (byte) ((serialNumber >> 24) & 0xFF);
        bytes[3] = (byte) ((serialNumber >> 16) & 0xFF);
        bytes[4] = (byte) ((serialNumber >> 8) & 0xFF);
        bytes[5] = (byte) ((serialNumber) & 0xFF);

        // The config byte comes first here, which moves the detector, key and access bytes one
        // place right compared with the shorter layout.
        bytes[6] = config.getCode();
        bytes[7] = detectorType.getCode();
        bytes[8] = keyType.getCode();
        bytes[9] = accessLevel.toByte();
        // ISO-8859-1 gives one byte per character, so the 12-byte cap counts characters; a
        // character it cannot map becomes '?'.
        byte[] nameData = name.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(nameData, 0, bytes, 10, Math.min(nameData.length, 12));

        return bytes;
    }
}

/*
 * Packs a device's id, door type, feature byte and name into one 20-byte config frame that follows
 * the packet code and length byte. The values are stored as given in the constructor and are read
 * only in toBytes.
 */
package com.dalvora.sweblelocksystem.dkeysdk.command;

import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.DoorType;
import com.dalvora.sweblelocksystem.dkeysdk.model.KeyFeatures;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;

public class CreateDeviceConfigCmd extends CmdResponse {
    private static final PacketType commandCode = PacketType.CREATE_DEVICE_CONFIG_CMD;
    private long deviceId;
    private DoorType deviceType;
    private String deviceName;
    private KeyFeatures deviceConfig;

    public CreateDeviceConfigCmd(long deviceId,
            DoorType deviceType, String deviceName, KeyFeatures deviceConfig) {
        super(commandCode);

        this.deviceId = deviceId;
        this.deviceType = deviceType;
        this.deviceName = deviceName;
        this.deviceConfig = deviceConfig;
    }

    @Override
    public byte[] toBytes() {
        byte[] payload = new byte[18 + 2];

        payload[0] = commandCode.getCode();
        payload[1] = (byte) 16;
        // The id goes out big-endian and only its low 32 bits are kept: 0x0A0B0C0D gives the bytes
        // 0A 0B 0C 0D in positions 2 to 5.
        payload[2] = (byte) ((this.deviceId >> 24) & 0xFF);
        payload[3] = (byte) ((this.deviceId >> 16) & 0xFF);
        payload[4] = (byte) ((this.deviceId >> 8) & 0xFF);
        payload[5] = (byte) ((this.deviceId >> 0) & 0xFF);
        // Byte 6 is the door type code and byte 7 is the feature set reduced to one byte by
        // KeyFeatures.toByte.
        payload[6] = this.deviceType.getCode();
        payload[7] = this.deviceConfig.toByte();

        // The name uses the platform default charset and is zero-padded to 12 bytes. A name over
        // 12 bytes is cut to 12 bytes.
        byte[] n = this.deviceName.getBytes();
        System.arraycopy(n, 0, payload, 8, Math.min(n.length, 12));

        return payload;
    }
}

package com.dalvora.sweblelocksystem.dkeysdk.b.response;

import com.dalvora.sweblelocksystem.dkeysdk.api.LockSystem;
import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.DefaultUser;
import com.dalvora.sweblelocksystem.dkeysdk.model.DeviceType;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;
import com.dalvora.sweblelocksystem.dkeysdk.model.SwVersion;

/**
 * Get lock identification request
 *
 */
public class GetIdentificationRequest extends CmdResponse {

    /**
     * Type of this response
     */
    private static final PacketType responseType = PacketType.GET_IDENTIFICATION_RSP;

    /**
     * Nonce, 7 bytes of it are sent
     */
    private DefaultUser nonce;

    /**
     * Enable flag
     */
    private boolean enableFlag;
    /**
     * Lock device type
     */
    private DeviceType deviceType;
    /**
     * Device id, default 0
     */
    private long deviceId;

    /**
     * Protocol version number
     */
    private int protocolVersion;
    /**
     * SW version
     */
    private SwVersion swVersion;

    /**
     * Constructor
     *
     * @param deviceId   the device Id
     * @param enableFlag false or true
     */
    public GetIdentificationRequest(long deviceId, boolean enableFlag) {
        // packetType is GET_IDENTIFICATION_RSP, so the first byte written is that type's code.
        super(responseType);
        this.protocolVersion = 27;
        this.swVersion = LockSystem.SW_VERSION;
        this.deviceId = deviceId;
        this.nonce = new DefaultUser();
        this.deviceType = LockSystem.DEVICE_TYPE;
        this.enableFlag = enableFlag;
    }

    /**
     * Creates bytes according to data model
     *
     * @return response as bytes according to data model
     */
    @Override
    public byte[] toBytes() {

        // Same 20-byte frame as the identification response, but the enable flag takes offset 11:
        // 2+2+3+4+1+7+1.
        byte[] data = new byte[20];
        int index = 0;
        data[index++] = packetType.getCode();
        data[index++] = (byte) 0x12;

        data[index++] = (byte) ((protocolVersion >> 8) & 0xFF);
        data[index++] = (byte) (protocolVersion & 0xFF);

        data[index++] = (byte) swVersion.getMajor();
        data[index++] = (byte) swVersion.getMinor();
        data[index++] = (byte) swVersion.getPatch();

        data[index++] = (byte) ((deviceId >> 24) & 0xFF);
        data[index++] = (byte) ((deviceId >> 16) & 0xFF);
        data[index++] = (byte) ((deviceId >> 8) & 0xFF);
        data[index++] = (byte) (deviceId & 0xFF);

        // The enable flag is a single byte, 0x01 for true and 0x00 for false.
        data[index++] = (byte) (enableFlag ? 0x01 : 0x00);


        // Append the name to the current packet
        System.arraycopy(nonce.getUserNameBytes(), 0, data, index, 7);
        // Only seven nonce bytes are sent, so the device type still lands on the last offset, 19.
        index += 7;

        data[index++] = deviceType.getCode();

        return data;
    }

}

package com.dalvora.sweblelocksystem.dkeysdk.b.response;

import com.dalvora.sweblelocksystem.dkeysdk.api.LockSystem;
import com.dalvora.sweblelocksystem.dkeysdk.model.ActivationCodeMode;
import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.DefaultUser;
import com.dalvora.sweblelocksystem.dkeysdk.model.DeviceType;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;
import com.dalvora.sweblelocksystem.dkeysdk.model.SwVersion;

import java.util.List;

/**
 * Get lock identification response
 *
 */
public class GetIdentificationResponse extends CmdResponse {

    /**
     * Type of this response
     */
    private static final PacketType responseType = PacketType.GET_IDENTIFICATION_RSP;

    /**
     * Nonce 8-bytes
     */
    private DefaultUser nonce;

    /**
     * Activation code mode, default USE_OTHER_CODE
     */
    private ActivationCodeMode useCode = ActivationCodeMode.USE_OTHER_CODE;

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
     * @param deviceId the device Id
     */
    public GetIdentificationResponse(long deviceId) {
        // This constructor builds an outgoing packet. useCode keeps its default USE_OTHER_CODE,
        // since toBytes writes no mode byte.
        super(responseType);

        // The local side always advertises protocol 27 and takes software version and device type
        // from LockSystem.
        this.protocolVersion = 27;
        this.swVersion = LockSystem.SW_VERSION;
        this.deviceId = deviceId;
        this.nonce = new DefaultUser();
        this.deviceType = LockSystem.DEVICE_TYPE;
    }

    /**
     * Creates bytes according to data model
     *
     * @return response as bytes according to data model
     */
    @Override
    public byte[] toBytes() {

        // 20 bytes: type, length 0x12 (18), 2 protocol, 3 software version, 4 device id, 8 nonce,
        // 1 device type.
        byte[] data = new byte[20];
        int index = 0;
        data[index++] = packetType.getCode();
        data[index++] = (byte) 0x12;

        // The protocol version is written big-endian, so 27 goes out as 0x00 0x1B.
        data[index++] = (byte) ((protocolVersion >> 8) & 0xFF);
        data[index++] = (byte) (protocolVersion & 0xFF);

        // Each version part keeps only its low eight bits.
        data[index++] = (byte) swVersion.getMajor();
        data[index++] = (byte) swVersion.getMinor();
        data[index++] = (byte) swVersion.getPatch();

        // Only the low 32 bits of deviceId are sent, most significant byte first.
        data[index++] = (byte) ((deviceId >> 24) & 0xFF);
        data[index++] = (byte) ((deviceId >> 16) & 0xFF);
        data[index++] = (byte) ((deviceId >> 8) & 0xFF);
        data[index++] = (byte) (deviceId & 0xFF);

        // Append the name to the current packet
        System.arraycopy(nonce.getUserNameBytes(), 0, data, index, 8);
        index += 8;

        data[index++] = deviceType.getCode();

        return data;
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
     * Getter for activation-code mode
     *
     * @return setting
     */
    public ActivationCodeMode getUseCode() {
        return this.useCode;
    }

    /**
     * Getter for protocol version
     *
     * @return setting
     */
    public int getProtocolVersion() {
        return this.protocolVersion;
    }

    /**
     * Getter for lock software-version
     *
     * @return setting
     */
    public SwVersion getSwVersion() {
        return this.swVersion;
    }

    /**
     * Constructor parsing byte-list
     *
     * @param data byte list encrypted data
     */
    public GetIdentificationResponse(List<Byte> data) {
        super(responseType);
        int index = 0;

        // The parsed payload has no type or length header. The 0xFF00 mask after the shift drops
        // the sign bits of a negative byte, e.g. 0x80 becomes 0x8000.
        int protocolHi = data.get(index++) << 8 & 0xFF00;
        int protocolLow = data.get(index++) & 0xFF;

        protocolVersion = protocolHi | protocolLow;
        // Arguments are evaluated left to right, so the three version bytes are taken in wire
        // order.
        swVersion = new SwVersion(data.get(index++), data.get(index++), data.get(index++));

        deviceId = (data.get(index++) & 0xFFL) << 24;
        deviceId |= (data.get(index++) & 0xFFL) << 16;
        deviceId |= (data.get(index++) & 0xFFL) << 8;
        deviceId |= (data.get(index++) & 0xFFL) << 0;

        // Byte 9 is the activation code mode. Only ten bytes are read here, with no nonce or
        // device type, so this layout is not the one toBytes writes.
        useCode = ActivationCodeMode.fromCode(data.get(index));
    }
}

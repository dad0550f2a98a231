package com.dalvora.sweblelocksystem.dkeysdk.b.response;

import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;

/**
 * Authorization challenge response
 *
 */
public class AuthChallengeResponse extends CmdResponse {

    /**
     * Type of this response
     */
    private static final PacketType responseType = PacketType.AUTH_CHALLENGE_RSP;

    /**
     * 16-byte challenge
     */
    private byte[] challenge;

    /**
     * Constructor
     *
     * @param challenge the challenge
     */
    public AuthChallengeResponse(byte[] challenge) {
        super(responseType);
        this.challenge = challenge;
    }

    /**
     * Creates bytes according to data model
     *
     * @return response as bytes according to data model
     */
    @Override
    public byte[] toBytes() {

        // Two header bytes plus the challenge; the length byte 0x10 is 16.
        byte[] data = new byte[18];

        data[0] = packetType.getCode();
        data[1] = (byte) 0x10;

        // The challenge must hold at least 16 bytes. Fewer make arraycopy throw, and bytes past 16
        // are not sent.
        System.arraycopy(challenge, 0, data, 2, 16);

        return data;
    }
}

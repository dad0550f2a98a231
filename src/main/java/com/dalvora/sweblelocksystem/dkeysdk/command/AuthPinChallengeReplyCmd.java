/*
 * Sends a challenge answer back as an 18-byte frame: packet code, length byte 16 and exactly 16
 * answer bytes.
 */
package com.dalvora.sweblelocksystem.dkeysdk.command;

import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;

public class AuthPinChallengeReplyCmd extends CmdResponse {
    private static final PacketType commandCode = PacketType.AUTH_PIN_CHALLENGE_REPLAY_CMD;

    private byte[] challenge;

    public AuthPinChallengeReplyCmd(byte[] challenge) {
        super(commandCode);

        // The caller's array is kept, not copied, so changes made to it before toBytes are what
        // get sent.
        this.challenge = challenge;
    }

    @Override
    public byte[] toBytes() {
        byte[] payload = new byte[18];

        payload[0] = commandCode.getCode();
        payload[1] = (byte) 16;
        // An array shorter than 16 bytes makes arraycopy throw, and bytes past the sixteenth are
        // dropped.
        System.arraycopy(challenge, 0, payload, 2, 16);

        return payload;
    }
}

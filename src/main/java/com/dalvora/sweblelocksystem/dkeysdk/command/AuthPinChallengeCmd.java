/*
 * Wraps a challenge received in a packet payload and can re-encode it as an 18-byte frame: the
 * packet code, a length byte of 16, then the first 16 challenge bytes.
 */
package com.dalvora.sweblelocksystem.dkeysdk.command;

import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.LockKey;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;

import java.util.List;

public class AuthPinChallengeCmd extends CmdResponse {
    private static final PacketType commandCode = PacketType.AUTH_PIN_CHALLENGE_CMD;

    private LockKey challengeData;

    public AuthPinChallengeCmd(List<Byte> payload) {
        super(commandCode);
        // The payload list is handed to LockKey, which both getChallenge and toBytes read back
        // through getBytes.
        this.challengeData = new LockKey(payload);
    }

    @Override
    public byte[] toBytes() {
        byte[] payload = new byte[18];
        payload[0] = commandCode.getCode();
        payload[1] = 16;

        // If LockKey holds fewer than 16 bytes, arraycopy throws here.
        System.arraycopy(this.challengeData.getBytes(), 0, payload, 2, 16);

        return payload;
    }

    public byte[] getChallenge() {
        return this.challengeData.getBytes();
    }
}

/*
 * Holds an authentication challenge received from a lock, wrapping the whole payload in a LockKey,
 * and can frame it back as an 18-byte packet.
 */
package com.dalvora.sweblelocksystem.dkeysdk.command;

import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.LockKey;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;
import java.util.List;

public class AuthChallengeCmd extends CmdResponse {

    private final static PacketType command = PacketType.AUTH_CHALLENGE_CMD;

    private LockKey challenge;

    // region Constructors

    public AuthChallengeCmd(List<Byte> data) {
        super(command);
        challenge = new LockKey(data);
    }

    // endregion

    // region Public Methods

    @Override
    public byte[] toBytes() {
        // Type code, length 16, then the first 16 challenge bytes. A challenge shorter than 16
        // bytes makes the arraycopy throw.
        byte data[] = new byte[18];
        data[0] = packetType.getCode();
        data[1] = 16;   // Length

        System.arraycopy(challenge.getBytes(), 0, data, 2, 16);
        return data;
    }

    // endregion

    // region Getters & Setters

    public byte[] getChallengeBytes() {
        return challenge.getBytes();
    }

    // endregion

}

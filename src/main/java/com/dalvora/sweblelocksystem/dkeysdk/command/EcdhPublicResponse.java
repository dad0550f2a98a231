package com.dalvora.sweblelocksystem.dkeysdk.command;

import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;

import java.util.List;

/**
 * The lock's ECDH public key, the whole payload of an ECDH_PUBLIC_CMD.
 */
public class EcdhPublicResponse extends CmdResponse {

    private final byte[] publicKey;

    public EcdhPublicResponse(List<Byte> data) {
        super(PacketType.ECDH_PUBLIC_CMD);
        publicKey = new byte[data.size()];
        for (int i = 0; i < publicKey.length; i++) {
            publicKey[i] = data.get(i);
        }
    }

    public byte[] getPublicKey() {
        return publicKey;
    }
}

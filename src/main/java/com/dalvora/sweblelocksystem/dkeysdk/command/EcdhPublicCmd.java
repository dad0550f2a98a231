/*
 * Builds the outgoing packet that carries a public key. toBytes writes the packet type code, one
 * byte holding the key length, and then the key bytes, so a 65-byte key gives a 67-byte array.
 */
package com.dalvora.sweblelocksystem.dkeysdk.command;

import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;

public class EcdhPublicCmd extends CmdResponse {

    private final static PacketType command = PacketType.ECDH_PUBLIC_REPLY_CMD;

    private byte[] publicKey;

    public EcdhPublicCmd(byte[] publicKey) {
        super(command);
        this.publicKey = publicKey;
    }

    @Override
    public byte[] toBytes() {
        byte[] toSend = new byte[2+publicKey.length];
        toSend[0] = packetType.getCode();
        toSend[1] = (byte) publicKey.length;
        System.arraycopy(publicKey, 0, toSend, 2, publicKey.length);
        return toSend;
    }
}

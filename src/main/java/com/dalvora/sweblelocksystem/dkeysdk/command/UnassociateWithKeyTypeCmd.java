/*
 * Builds a seven-byte unassociate frame that adds a key type byte after the id. It uses the same
 * packet code as UnassociateByIdCmd, but its length byte is 5 where that one is 4.
 */
package com.dalvora.sweblelocksystem.dkeysdk.command;

import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.KeyType;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;

/**
 * This removes key associated with id and key type from lock.
 */
public class UnassociateWithKeyTypeCmd extends CmdResponse {
    private static final PacketType commandCode = PacketType.UNASSOCIATE_CMD;

    private long keyId;
    private KeyType keyType;

    public UnassociateWithKeyTypeCmd(long keyId, KeyType keyType) {
        super(commandCode);
        this.keyId = keyId;
        this.keyType = keyType;
    }

    @Override
    public byte[] toBytes() {
        byte[] payload = new byte[7];

        payload[0] = commandCode.getCode();
        payload[1] = 0x5;
        // The id is big-endian and keeps only its low 32 bits, so 0x01020304 gives 01 02 03 04.
        payload[1 + 1] = (byte)((keyId >> 24) & 0xFF);
        payload[1 + 2] = (byte) ((keyId >> 16) & 0xFF);
        payload[1 + 3] = (byte) ((keyId >> 8) & 0xFF);
        payload[1 + 4] = (byte) ((keyId >> 0) & 0xFF);
        payload[1 + 5] = keyType.getCode();

        return payload;
    }
}

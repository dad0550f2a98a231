/*
 * Builds a six-byte unassociate frame: packet code, length 4 and the key id in four big-endian
 * bytes.
 */
package com.dalvora.sweblelocksystem.dkeysdk.command;

import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;

/**
 * This removes key associated with id from lock.
 */
public class UnassociateByIdCmd extends CmdResponse {
    private static final PacketType commandCode = PacketType.UNASSOCIATE_CMD;

    private long keyId;

    public UnassociateByIdCmd(long keyId) {
        super(commandCode);
        this.keyId = keyId;
    }

    @Override
    public byte[] toBytes() {
        byte[] payload = new byte[6];

        payload[0] = commandCode.getCode();
        payload[1] = 0x4;
        // Only the low 32 bits of the id are sent, so id 0x100000005 gives 00 00 00 05, the same
        // bytes as id 5.
        payload[1+1] = (byte)((keyId >> 24) & 0xFF);
        payload[1+2] = (byte)((keyId >> 16) & 0xFF);
        payload[1+3] = (byte)((keyId >> 8) & 0xFF);
        payload[1+4] = (byte)((keyId >> 0) & 0xFF);

        return payload;
    }
}

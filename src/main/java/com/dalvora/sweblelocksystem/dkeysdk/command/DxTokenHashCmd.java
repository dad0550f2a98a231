/*
 * Builds the packet that sends a 16-byte token hash for a given slot.
 */
package com.dalvora.sweblelocksystem.dkeysdk.command;

import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;

public class DxTokenHashCmd extends CmdResponse {
    private static final PacketType COMMAND_TYPE = PacketType.DX_TOKEN_HASH_CMD;

    private int slot = 0x00;
    private byte[] tokenHash;

    public DxTokenHashCmd(int slot, byte[] tokenHash) {
        super(COMMAND_TYPE);

        this.slot = slot;
        this.tokenHash = tokenHash;
    }

    @Override
    public byte[] toBytes() {
        // The packet is 19 bytes: the code, a length of 17, the slot cut to its low 8 bits, and
        // then the first 16 hash bytes. tokenHash must hold at least 16 bytes, and any bytes after
        // those are ignored.
        byte[] bytes = new byte[19];

        bytes[0] = packetType.getCode();
        bytes[1] = 17;

        bytes[2] = (byte) slot;

        for (int i = 0; i < 16; i++) {
            bytes[i + 3] = tokenHash[i];
        }

        return bytes;
    }
}

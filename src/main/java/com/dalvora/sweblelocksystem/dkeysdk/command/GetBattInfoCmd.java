/*
 * Builds the six-byte battery-info request for one lock: the packet code, a payload length, then
 * the lock id as four big-endian bytes.
 */
package com.dalvora.sweblelocksystem.dkeysdk.command;

import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;

@SuppressWarnings("unused")
/**
 * Command sent to lock
 *
 */
public class GetBattInfoCmd extends CmdResponse {
    private static final PacketType COMMAND_TYPE = PacketType.GET_BATT_INFO_CMD;
    private long lockId;

    public GetBattInfoCmd(long lockId) {
        super(COMMAND_TYPE);
        this.lockId = lockId;
    }

    @Override
    public byte[] toBytes() {
        byte[] bytes = new byte[6];
        int index = 0;
        // The length byte counts only the four id bytes after the two header bytes.
        byte len = 0x04;

        bytes[index++] = packetType.getCode();
        bytes[index++] = len;
        // Only the low 32 bits of lockId are sent, high byte first: 0x12345678 goes out as 12 34
        // 56 78.
        bytes[index++] = (byte) ((lockId >> 24) & 0xFF);
        bytes[index++] = (byte) ((lockId >> 16) & 0xFF);
        bytes[index++] = (byte) ((lockId >> 8) & 0xFF);
        bytes[index++] = (byte) (lockId & 0xFF);

        return bytes;
    }
}

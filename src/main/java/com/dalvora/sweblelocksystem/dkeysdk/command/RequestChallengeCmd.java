/*
 * Builds a fixed 7-byte request: the packet type, a length byte of 5, the index byte, and then
 * four bytes of time in big-endian order.
 */
package com.dalvora.sweblelocksystem.dkeysdk.command;

import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;

public class RequestChallengeCmd extends CmdResponse {

    private static final PacketType command = PacketType.REQUEST_CHALLENGE_CMD;

    private byte index;
    private long time;

    public RequestChallengeCmd(byte index, long time) {
        super(command);
        this.index = index;
        this.time = time;
    }

    @Override
    public byte[] toBytes() {
        byte[] toSend = new byte[7];
        toSend[0] = packetType.getCode();
        toSend[1] = (byte) 0x05;
        toSend[2] = index;
        // Only bits 0 to 31 of time are sent, so time 0x12345678 gives 12 34 56 78 and any higher
        // bits are dropped.
        toSend[3] = (byte) ((time >> 24) & 0xFF);
        toSend[4] = (byte) ((time >> 16) & 0xFF);
        toSend[5] = (byte) ((time >>  8) & 0xFF);
        toSend[6] = (byte) ((time >>  0) & 0xFF);
        return toSend;
    }
}

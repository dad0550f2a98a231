/*
 * Sends an identification value framed as the packet code, a length byte equal to the value's
 * size, then the value itself.
 */
package com.dalvora.sweblelocksystem.dkeysdk.command;

import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;

public class GetIdentificationCmd extends CmdResponse {
    private static final PacketType commandCode = PacketType.GET_IDENTIFICATION_CMD;

    private byte[] identification;

    public GetIdentificationCmd(byte[] identification) {
        super(commandCode);
        this.identification = identification;
    }

    public GetIdentificationCmd() {
        super(commandCode);
        // Without an argument the value is four zero bytes, which gives a six-byte frame.
        this.identification = new byte[4];
    }

    @Override
    public byte[] toBytes() {
        byte[] paylod = new byte[this.identification.length + 2];

        paylod[0] = commandCode.getCode();
        // The cast keeps only the low eight bits, so a 256-byte value would give a length byte of
        // 0.
        paylod[1] = (byte) this.identification.length;

        System.arraycopy(this.identification, 0, paylod, 2, this.identification.length);

        return paylod;
    }
}

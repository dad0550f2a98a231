/*
 * Sends a block of gateway parameter data as the packet code, a length byte and the data, so the
 * frame is two bytes longer than the data.
 */
package com.dalvora.sweblelocksystem.dkeysdk.command;

import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;

public class SetGwParamDataCmd extends CmdResponse {
    private static final PacketType commandCode = PacketType.GW_SET_PARAM_DATA_CMD;
    private byte[] paramData;

    public SetGwParamDataCmd(byte[] paramData) {
        super(commandCode);

        this.paramData = paramData;
    }

    @Override
    public byte[] toBytes() {
        int payloadSize = paramData.length;
        byte[] payload = new byte[payloadSize + 2];

        payload[0] = commandCode.getCode();
        // The cast keeps only the low eight bits, so 300 bytes of data give a length byte of 44.
        payload[1] = (byte)payloadSize;

        System.arraycopy(this.paramData, 0, payload, 2,  paramData.length);
        return payload;
    }
}

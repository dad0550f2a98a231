/*
 * Sets one gateway parameter with a five-byte frame: packet code, length 3, the parameter code and
 * a 16-bit value.
 */
package com.dalvora.sweblelocksystem.dkeysdk.command;

import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.GatewayParam;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;

public class SetGwParamCmd extends CmdResponse {
    private static final PacketType commandCode = PacketType.GW_SET_PARAM_CMD;
    private GatewayParam gwParam;
    private int paramValue;

    public SetGwParamCmd(GatewayParam gwParam, int paramValue) {
        super(commandCode);
        this.gwParam = gwParam;
        this.paramValue = paramValue;
    }

    @Override
    public byte[] toBytes() {
        byte[] payload = new byte[5];

        payload[0] = commandCode.getCode();
        payload[1] = (byte)3;
        payload[2] = (byte)this.gwParam.getCode();
        // The value goes out big-endian and keeps only its low 16 bits: 1000 gives 0x03 0xE8, and
        // 70000 (0x11170) gives 0x11 0x70.
        payload[3] = (byte)(paramValue >> 8 & 255);
        payload[4] = (byte)(paramValue & 255);

        return payload;
    }
}

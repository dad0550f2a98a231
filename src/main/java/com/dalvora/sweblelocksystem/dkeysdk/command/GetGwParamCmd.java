/*
 * Requests one gateway parameter with a frame that holds the packet code, a length byte of 1 and
 * the parameter's code.
 */
package com.dalvora.sweblelocksystem.dkeysdk.command;

import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.GatewayParam;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;

public class GetGwParamCmd extends CmdResponse {
    private static final PacketType commandCode = PacketType.GW_GET_PARAM_CMD;
    private GatewayParam gwParam;

    public GetGwParamCmd(GatewayParam gwParam) {
        super(commandCode);
        this.gwParam = gwParam;
    }

    @Override
    public byte[] toBytes() {
        byte[] payload = new byte[5];

        payload[0] = commandCode.getCode();
        payload[1] = (byte)1;
        // The code is cast to a byte, so only its low eight bits reach the frame.
        payload[2] = (byte)this.gwParam.getCode();

        return payload;
    }
}

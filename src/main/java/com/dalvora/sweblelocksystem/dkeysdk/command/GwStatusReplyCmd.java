/*
 * Reads a gateway status event from the first payload byte and can write it back as a three-byte
 * frame: packet code, length 1 and the event code.
 */
package com.dalvora.sweblelocksystem.dkeysdk.command;

import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.GatewayEvent;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;

import java.util.List;

public class GwStatusReplyCmd extends CmdResponse {
    private static final PacketType commandCode = PacketType.GW_STATUS_CMD;
    private GatewayEvent status;


    public GwStatusReplyCmd(List<Byte> payload) {
        super(commandCode);

        // An empty payload makes get(0) throw, and any bytes after the first are ignored.
        status = GatewayEvent.fromCode(payload.get(0));
    }

    @Override
    public byte[] toBytes() {
        byte[] payload = new byte[3];

        payload[0] = commandCode.getCode();
        payload[1] = 1;
        payload[2] = (byte)this.status.getCode();

        return payload;
    }

    public GatewayEvent getGwStatus() {
        return status;
    }
}

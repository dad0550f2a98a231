/*
 * Holds a disconnect request in either direction. The list constructor reads an incoming reason
 * code into dxReason, while the SessionResult constructor sets reason, which toBytes encodes; each
 * constructor fills only its own field.
 */
package com.dalvora.sweblelocksystem.dkeysdk.command;

import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.DisconnectReason;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;
import com.dalvora.sweblelocksystem.dkeysdk.procedure.SessionResult;
import java.util.List;

public class DisconnectReqCmd extends CmdResponse {

    private static final PacketType COMMAND_TYPE = PacketType.DISCONNECT_REQ_CMD;

    private SessionResult reason;
    private DisconnectReason dxReason;

    public DisconnectReqCmd(List<Byte> data) {
        super(COMMAND_TYPE);
        this.dxReason = DisconnectReason.fromCode(data.get(0));
    }

    @Override
    public byte[] toBytes() {
        byte[] bytes = new byte[3];

        bytes[0] = packetType.getCode();
        bytes[1] = 1;

        // The reason is sent as its enum ordinal, so reordering the SessionResult constants
        // changes the byte sent.
        bytes[2] = (byte) (reason.ordinal());

        return bytes;
    }

    public DisconnectReason getDxReason() {
        return dxReason;
    }

    @Override
    public String toString() {
        return "DisconnectReqCmd{" +
                "disconnectReason=" + reason +
                ", dxDisconnectReason=" + dxReason +
                "} " + super.toString();
    }

    public DisconnectReqCmd(SessionResult reason) {
        super(COMMAND_TYPE);
        this.reason = reason;
    }
}

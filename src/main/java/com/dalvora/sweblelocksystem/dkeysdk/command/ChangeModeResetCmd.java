/*
 * Sends the change-mode packet code with a length byte of zero and no mode byte, so the frame is
 * only two bytes long.
 */
package com.dalvora.sweblelocksystem.dkeysdk.command;

import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;

public class ChangeModeResetCmd extends CmdResponse {
    private static final PacketType commandCode = PacketType.CHANGE_MODE_CMD;

    public ChangeModeResetCmd() {
        super(commandCode);
    }

    @Override
    public byte[] toBytes() {
        byte[] payload = new byte[2];

        payload[0] = commandCode.getCode();
        // This command shares its packet code with ChangeModeCmd, and this zero length byte is how
        // its frame differs.
        payload[1] = 0x0;

        return payload;
    }
}

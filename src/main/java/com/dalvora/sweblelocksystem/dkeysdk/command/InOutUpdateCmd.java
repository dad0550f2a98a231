/*
 * Reads an in/out mode from the first payload byte and can write it back as a three-byte packet of
 * code, length 1 and direction code.
 */
package com.dalvora.sweblelocksystem.dkeysdk.command;

import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.Direction;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;
import java.util.List;

public class InOutUpdateCmd extends CmdResponse {

    private static final PacketType COMMAND_TYPE = PacketType.IN_OUT_UPDATE_CMD;

    private Direction inOutMode;

    public InOutUpdateCmd(List<Byte> data) {
        super(COMMAND_TYPE);
        // Only the first byte is read, and any later bytes are ignored.
        inOutMode = Direction.fromCode(data.get(0));
    }

    @Override
    public byte[] toBytes() {
        byte[] bytes = new byte[3];
        bytes[0] = packetType.getCode();
        bytes[1] = 1;
        bytes[2] = inOutMode.getCode();
        return bytes;
    }

    public Direction getInOutMode() {
        return inOutMode;
    }
}

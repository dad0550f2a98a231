/*
 * Builds the three-byte set-bought-keys command: the packet code, a payload length of 1, then the
 * bought key count.
 */
package com.dalvora.sweblelocksystem.dkeysdk.command;

import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;

@SuppressWarnings("unused")
/*
 * Command sent to lock
 */
public class SetBoughtKeysCmd2 extends CmdResponse {
    private static final PacketType COMMAND_TYPE = PacketType.SET_BOUGHT_KEYS_CMD;
    private int boughtKeyCount;

    public SetBoughtKeysCmd2(int boughtKeyCount) {
        super(COMMAND_TYPE);
        this.boughtKeyCount = boughtKeyCount;
    }

    @Override
    public byte[] toBytes() {
        //ID length 0x01 Bought keys

        byte[] bytes = new byte[3];
        int index = 0;

        bytes[index++] = packetType.getCode();
        bytes[index++] = (byte)0x01;
        // Only the low eight bits are sent, so a count of 300 goes out as 0x2C (44).
        bytes[index++] = (byte)(boughtKeyCount & 0xFF);

        return bytes;
    }
}

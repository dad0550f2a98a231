/*
 * Builds the four-byte form of the set-bought-keys command. It shares the packet code with the
 * one-count form but carries both the bought and the enabled key count, with a payload length of
 * 2.
 */
package com.dalvora.sweblelocksystem.dkeysdk.command;

import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;

@SuppressWarnings("unused")
/*
 * Command sent to lock
 */
public class SetBoughtKeysExtCmd extends CmdResponse {
    private static final PacketType COMMAND_TYPE = PacketType.SET_BOUGHT_KEYS_CMD;
    private int boughtKeyCount;
    private int enabledKeyCount;

    public SetBoughtKeysExtCmd(int boughtKeyCount, int enabledKeyCount) {
        super(COMMAND_TYPE);
        this.boughtKeyCount = boughtKeyCount;
        this.enabledKeyCount = enabledKeyCount;
    }

    @Override
    public byte[] toBytes() {
        //ID length 0x02 Bought Keys Enabled Keys

        byte[] bytes = new byte[4];
        int index = 0;

        bytes[index++] = packetType.getCode();
        bytes[index++] = (byte)0x02;
        // Each count is cut to its low byte, so values above 255 wrap: 256 is sent as 0 and 300 as
        // 44.
        bytes[index++] = (byte)(boughtKeyCount & 0xFF);
        bytes[index++] = (byte)(enabledKeyCount & 0xFF);

        return bytes;
    }
}

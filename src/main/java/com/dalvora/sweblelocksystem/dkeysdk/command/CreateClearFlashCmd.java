/*
 * Builds a four-byte clear-flash frame: packet code, length 2, then a log flag and a config flag,
 * both taken from the given ClearMode.
 */
package com.dalvora.sweblelocksystem.dkeysdk.command;

import com.dalvora.sweblelocksystem.dkeysdk.model.ClearMode;
import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;

public class CreateClearFlashCmd extends CmdResponse {
    private static final PacketType commandCode = PacketType.CREATE_CLEAR_FLASH_CMD;
    private ClearMode flashRegion;

    public CreateClearFlashCmd(ClearMode flashRegion) {
        super(commandCode);
        this.flashRegion = flashRegion;
    }

    @Override
    public byte[] toBytes() {
        byte[] payload = new byte[4];

        payload[0] = commandCode.getCode();
        payload[1] = 0x2;

        // The order is log flag in byte 2 and config flag in byte 3, so swapping these two lines
        // changes what the frame asks to clear.
        payload[2] = this.flashRegion.getLogFlag();
        payload[3] = this.flashRegion.getConfigFlag();

        return payload;
    }
}

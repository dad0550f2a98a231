/*
 * Wraps a ConfigParams block in a packet, placing the block's own bytes after the packet code and
 * a length byte.
 */
package com.dalvora.sweblelocksystem.dkeysdk.command;

import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.ConfigParams;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;

public class WriteConfigParamsCmd extends CmdResponse {

    private static final PacketType COMMAND_TYPE = PacketType.WRITE_CONFIG_PARAMS_CMD;

    private ConfigParams params;

    public WriteConfigParamsCmd(ConfigParams params) {
        super(COMMAND_TYPE);
        this.params = params;
    }

    @Override
    public byte[] toBytes() {
        byte[] paramBytes = params.toBytes();
        byte[] bytes = new byte[2 + paramBytes.length];
        bytes[0] = packetType.getCode();
        // The length is cast to one byte, so it is correct only for blocks of up to 255 bytes; a
        // 256-byte block would be labelled 0.
        bytes[1] = (byte) paramBytes.length;
        System.arraycopy(paramBytes, 0, bytes, 2, paramBytes.length);
        return bytes;
    }
}

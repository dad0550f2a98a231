/*
 * Asks the device to switch to one of five modes with a three-byte frame: packet code, length 1
 * and the chosen mode's code.
 */
package com.dalvora.sweblelocksystem.dkeysdk.command;

import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;

public class ChangeModeCmd extends CmdResponse {
    private static final PacketType commandCode = PacketType.CHANGE_MODE_CMD;

    private Mode mode;

    public ChangeModeCmd(Mode mode) {
        super(commandCode);
        this.mode = mode;
    }

    @Override
    public byte[] toBytes() {
        byte[] payload = new byte[3];

        payload[0] = commandCode.getCode();
        payload[1] = 1;
        // A null mode throws here rather than in the constructor, because the field is only read
        // when encoding.
        payload[2] = this.mode.getCode();

        return payload;
    }

    /**
     * The codes run from 0x01 for lock mode to 0x05 for remote init, and getCode is the only value
     * that goes on the wire.
     */
    public enum Mode {
        CHANGE_MODE_LOCK_MODE((byte)0x01),
        CHANGE_MODE_SHB_MODE((byte)0x02),
        CHANGE_MODE_IN_MODE((byte)0x03),
        CHANGE_MODE_OUT_MODE((byte)0x04),
        CHANGE_MODE_REMOTE_INIT((byte)0x05);

        private final byte code;

        Mode(byte code) {
            this.code = code;
        }

        public byte getCode() {
            return code;
        }
    }
}

/*
 * Builds the request asking a lock for its stored codes: a 6-byte frame of type code, length 4 and
 * the lock id.
 */
package com.dalvora.sweblelocksystem.dkeysdk.command;

import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;

public class GetCodesCmd extends CmdResponse {

    private final static PacketType command = PacketType.GET_CODES_CMD;

    private long lockId;

    // region Constructors

    public GetCodesCmd(long lockId) {
        super(command);
        this.lockId = lockId;
    }

    // endregion

    // region Public Methods

    @Override
    public byte[] toBytes() {
        byte data[] = new byte[6];

        data[0] = packetType.getCode();
        data[1] = (byte) 0x04;      // Length

        // Only the low 32 bits of lockId are sent, most significant first, so 0x0A0B0C0D becomes
        // 0A 0B 0C 0D and any higher bits are dropped.
        data[2] = (byte) ((lockId >> 24) & 0xFF);
        data[3] = (byte) ((lockId >> 16) & 0xFF);
        data[4] = (byte) ((lockId >> 8) & 0xFF);
        data[5] = (byte) ((lockId >> 0) & 0xFF);

        return data;
    }

    // endregion
}

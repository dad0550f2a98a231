/*
 * Builds a code listing request with the same packet type as GetCodesCmd, but with a fifth payload
 * byte holding a key type filter. That makes the length byte 5 and the frame 7 bytes.
 */
package com.dalvora.sweblelocksystem.dkeysdk.command;

import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.KeyType;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;

public class GetCodesWithFilterCmd extends CmdResponse {

    private final static PacketType command = PacketType.GET_CODES_CMD;

    private long lockId;
    private KeyType codeFilter;

    // region Constructors

    public GetCodesWithFilterCmd(long lockId, KeyType codeFilter) {
        super(command);
        this.lockId = lockId;
        this.codeFilter = codeFilter;
    }

    // endregion

    // region Public Methods

    @Override
    public byte[] toBytes() {
        byte data[] = new byte[7];

        data[0] = packetType.getCode();
        data[1] = (byte) 0x05;      // Length

        data[2] = (byte) ((lockId >> 24) & 0xFF);
        data[3] = (byte) ((lockId >> 16) & 0xFF);
        data[4] = (byte) ((lockId >> 8) & 0xFF);
        data[5] = (byte) ((lockId >> 0) & 0xFF);
        // codeFilter must be non-null here. Its code follows the big-endian lock id, so lock 1
        // with a filter code of 2 gives the payload 00 00 00 01 02.
        data[6] = (byte) codeFilter.getCode();

        return data;
    }

    // endregion
}

/*
 * Reads a four-byte token from the start of an unlock response payload.
 */
package com.dalvora.sweblelocksystem.dkeysdk.b.response;

import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;

import java.util.List;

public class UnlockRsp extends CmdResponse
{
    private static final PacketType PACKET_TYPE = PacketType.UNLOCK_RSP;

    private long token;

    public UnlockRsp(List<Byte> data)
    {
        super(PACKET_TYPE);

        // Little-endian: bytes 0x78, 0x56, 0x34, 0x12 give token 0x12345678, and the long masks
        // keep it non-negative.
        token = ((data.get(0))&0x00FFL)<<0 | ((data.get(1))&0x00FFL)<<8 | ((data.get(2))&0x00FFL)<<16 | ((data.get(3))&0x00FFL)<<24;
    }

    public long getToken()
    {
        return token;
    }
}

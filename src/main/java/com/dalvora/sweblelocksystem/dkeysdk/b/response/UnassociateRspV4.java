/*
 * Yields a response that holds only its packet type; the constructor touches bytes 0 to 3, so a
 * list shorter than four elements throws IndexOutOfBoundsException.
 */
package com.dalvora.sweblelocksystem.dkeysdk.b.response;

import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;

import java.util.List;

public class UnassociateRspV4 extends CmdResponse
{
    private static final PacketType PACKET_TYPE = PacketType.UNASSOCIATE_RSP_V4;

    public UnassociateRspV4(List<Byte> data)
    {
        super(PACKET_TYPE);

        // bytes 0-3 are read but not used
        data.get(0).byteValue();
        data.get(1).byteValue();
        data.get(2).byteValue();
        data.get(3).byteValue();
    }
}

/*
 * Decodes an unassociate response into a lock id and a serial, using the byte layout of the V23
 * response without its trailing key-type byte.
 */
package com.dalvora.sweblelocksystem.dkeysdk.b.response;

import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;

import java.util.List;

public class UnassociateRspV5 extends CmdResponse
{
    private static final PacketType PACKET_TYPE = PacketType.UNASSOCIATE_RSP_V5;

    private int lockId;
    private long serial;

    public UnassociateRspV5(List<Byte> data)
    {
        super(PACKET_TYPE);
        // Bytes 0 and 1 form the id high byte first, so 0x00, 0x2A gives 42.
        lockId=( (data.get(0)) & 0x00FF)<<8 | ((data.get(1)) & 0x00FF)<<0;
        // bytes 2-5 are read but not used
        data.get(2).byteValue();
        data.get(3).byteValue();
        data.get(4).byteValue();
        data.get(5).byteValue();
        // Bytes 6 to 9 are read high byte first into a long, so 0xFF, 0xFF, 0xFF, 0xFF yields
        // 4294967295 and not -1.
        serial =( (data.get(6)) & 0x00FFL)<<24 | ((data.get(7)) & 0x00FFL)<<16 | ((data.get(8)) & 0x00FFL)<<8 | ((data.get(9)) & 0x00FFL)<<0;
    }

    public long getSerial()
    {
        return serial;
    }

    public int getLockId()
    {
        return lockId;
    }
}

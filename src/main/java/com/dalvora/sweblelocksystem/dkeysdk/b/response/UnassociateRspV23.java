/*
 * Decodes an unassociate response payload into a lock id, a serial and a key type, each read from
 * fixed byte offsets 0 to 10 of the list given to the constructor; the getters only return these
 * values.
 */
package com.dalvora.sweblelocksystem.dkeysdk.b.response;

import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.KeyType;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;

import java.util.List;

public class UnassociateRspV23 extends CmdResponse
{
    private static final PacketType PACKET_TYPE = PacketType.UNASSOCIATE_RSP_V23;

    private int lockId;
    private long serial;
    private KeyType status;

    public UnassociateRspV23(List<Byte> data)
    {
        super(PACKET_TYPE);
        // Big-endian over bytes 0 and 1: 0x12, 0x34 gives 0x1234 = 4660, and masking with 0xFF
        // turns a byte of -1 into 255 rather than sign-extending it.
        lockId=( (data.get(0)) & 0x00FF)<<8 | ((data.get(1)) & 0x00FF)<<0;
        // bytes 2-5 are read but not used
        data.get(2).byteValue();
        data.get(3).byteValue();
        data.get(4).byteValue();
        data.get(5).byteValue();
        // Big-endian over bytes 6 to 9; the long mask keeps a top byte of 0x80 or above positive,
        // so the serial stays within 0 to 4294967295.
        serial =( (data.get(6)) & 0x00FFL)<<24 | ((data.get(7)) & 0x00FFL)<<16 | ((data.get(8)) & 0x00FFL)<<8 | ((data.get(9)) & 0x00FFL)<<0;
        status = KeyType.fromFlags(data.get(10));
    }

    public long getSerial()
    {
        return serial;
    }

    public KeyType getStatus()
    {
        return status;
    }

    public int getLockId()
    {
        return lockId;
    }
}

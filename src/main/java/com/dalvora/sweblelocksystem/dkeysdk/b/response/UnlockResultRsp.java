/*
 * Decodes an unlock result from a one-byte response code followed by a four-byte serial.
 */
package com.dalvora.sweblelocksystem.dkeysdk.b.response;

import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;
import com.dalvora.sweblelocksystem.dkeysdk.model.ResponseCode;

import java.util.List;

public class UnlockResultRsp extends CmdResponse
{
    private static final PacketType PACKET_TYPE = PacketType.UNLOCK_RSP;
    private ResponseCode state;
    private long serial;

    public UnlockResultRsp(List<Byte> data)
    {
        super(PACKET_TYPE);
        // The code byte is passed to ResponseCode.fromCode as is, without masking.
        state = ResponseCode.fromCode(data.get(0));
        // Little-endian, unlike the unassociate responses: bytes 1 to 4 of 0x01, 0x00, 0x00, 0x00
        // give serial 1.
        serial = ((data.get(1))&0x00FFL)<<0 | ((data.get(2))&0x00FFL)<<8 | ((data.get(3))&0x00FFL)<<16 | ((data.get(4))&0x00FFL)<<24;
    }

    public ResponseCode getState()
    {
        return state;
    }
    public long getSerial()
    {
        return serial;
    }
}

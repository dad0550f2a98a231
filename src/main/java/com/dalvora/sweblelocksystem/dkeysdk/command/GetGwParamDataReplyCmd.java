/*
 * Decodes a gateway parameter-data reply: the first two payload bytes give the parameter id, and
 * the remaining bytes are kept as raw data.
 */
package com.dalvora.sweblelocksystem.dkeysdk.command;

import com.dalvora.sweblelocksystem.dkeysdk.database.Logger2;
import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;

import java.util.List;

public class GetGwParamDataReplyCmd extends CmdResponse {
    private static final PacketType commandCode = PacketType.GW_GET_PARAM_DATA_CMD;
    private int paramId;
    private byte[] paramData;

    public GetGwParamDataReplyCmd(List<Byte> payload) {
        super(commandCode);

        // The id is read big-endian, so payload bytes 0x01 0x02 give id 258.
        paramId = (int)(
                ((payload.get(0) & 0xFF) << 8)|
                        ((payload.get(1) & 0xFF) << 0));

        Logger2.logDebug("GetGwParamDataReplyCmd", "originalPlSize: " + payload.size());

        // A two-byte payload gives empty data, while a shorter one makes payload.get throw before
        // this line is reached.
        paramData = new byte[payload.size() - 2];
        for (int i = 2; i < payload.size(); ++i)
        {
            paramData[i - 2] = payload.get(i);
        }
    }

    public byte[] getParamData() {
        return paramData;
    }
    public int getParamId() {
        return paramId;
    }


}

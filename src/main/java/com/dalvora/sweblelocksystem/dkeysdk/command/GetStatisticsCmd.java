/*
 * Holds just the statistics packet type, with no fields of its own and no encoding override.
 */
package com.dalvora.sweblelocksystem.dkeysdk.command;

import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;

public class GetStatisticsCmd extends CmdResponse {
    private static final PacketType commandCode = PacketType.GET_STATISTICS_CMD;

    public GetStatisticsCmd() {
        super(commandCode);
    }
}

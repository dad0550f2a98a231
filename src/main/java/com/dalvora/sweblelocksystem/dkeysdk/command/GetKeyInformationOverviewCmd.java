/*
 * Carries only its packet type and overrides nothing, so what it sends is whatever CmdResponse
 * sends for a bare packet type.
 */
package com.dalvora.sweblelocksystem.dkeysdk.command;

import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;

public class GetKeyInformationOverviewCmd extends CmdResponse {
    private static final PacketType commandCode = PacketType.GET_KEY_INFORMATION_OVERVIEW_CMD;

    public GetKeyInformationOverviewCmd() {
        super(commandCode);
    }
}

/*
 * Sends a request that has no payload of its own. It only sets the packet type and does not
 * override toBytes, so its bytes come from CmdResponse.
 */
package com.dalvora.sweblelocksystem.dkeysdk.command;

import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;

public class GetAllKeysCmd extends CmdResponse {

    private static final PacketType command = PacketType.GET_ALL_KEYS_CMD;

    public GetAllKeysCmd() {
        super(command);
    }
}

/*
 * Defines the no-available-keys packet, which sets only its packet type and holds no payload
 * fields.
 */
package com.dalvora.sweblelocksystem.dkeysdk.command;

import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;

public class NoAvailableKeysCmd extends CmdResponse {

    private static final PacketType COMMAND_TYPE = PacketType.NO_AVAILABLE_KEYS_CMD;

    public NoAvailableKeysCmd() {
        super(COMMAND_TYPE);
    }
}

/*
 * Defines the prepare-key packet, which holds no fields beyond its packet type.
 */
package com.dalvora.sweblelocksystem.dkeysdk.command;

import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;

public class PrepareKeyCmd extends CmdResponse {

    private static final PacketType COMMAND_TYPE = PacketType.PREPARE_KEY_CMD;

    public PrepareKeyCmd() {
        super(COMMAND_TYPE);
    }
}

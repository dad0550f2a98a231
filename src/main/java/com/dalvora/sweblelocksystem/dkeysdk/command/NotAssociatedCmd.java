/*
 * Defines the not-associated packet, which holds no fields beyond its packet type.
 */
package com.dalvora.sweblelocksystem.dkeysdk.command;

import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;

public class NotAssociatedCmd extends CmdResponse {

    private static final PacketType COMMAND_TYPE = PacketType.NOT_ASSOCIATED_CMD;

    public NotAssociatedCmd() {
        super(COMMAND_TYPE);
    }
}

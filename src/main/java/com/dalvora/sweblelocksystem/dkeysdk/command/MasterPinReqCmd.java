/*
 * Defines the master PIN request packet, which carries no fields beyond its packet type.
 */
package com.dalvora.sweblelocksystem.dkeysdk.command;

import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;

public class MasterPinReqCmd extends CmdResponse {

    private static final PacketType COMMAND_TYPE = PacketType.MASTER_PIN_REQ_CMD;

    public MasterPinReqCmd() {
        super(COMMAND_TYPE);
    }

}

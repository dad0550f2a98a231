/*
 * Has no payload fields of its own; it only fixes the packet type to the config parameters mask
 * request and leaves framing to the base class.
 */
package com.dalvora.sweblelocksystem.dkeysdk.command;

import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;

public class GetConfigParamsMaskCmd extends CmdResponse {

    private final static PacketType command = PacketType.GET_CONFIG_PARAMS_MASK_CMD;

    // region Constructors

    public GetConfigParamsMaskCmd() {
        super(command);
    }
    // endregion
}

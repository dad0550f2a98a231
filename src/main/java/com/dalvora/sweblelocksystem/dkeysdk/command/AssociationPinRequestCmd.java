/*
 * Has no payload fields of its own; it only fixes the packet type to the association PIN request
 * and leaves the rest to the base class.
 */
package com.dalvora.sweblelocksystem.dkeysdk.command;

import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;

public class AssociationPinRequestCmd extends CmdResponse {

    private final static PacketType command = PacketType.ASSOCIATION_PIN_REQ_CMD;

    // region Constructors
    public AssociationPinRequestCmd() {
        super(command);
    }
    // endregion
}

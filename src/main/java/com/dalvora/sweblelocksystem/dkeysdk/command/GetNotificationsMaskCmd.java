/*
 * Holds just the notifications-mask packet type; it adds no fields and leaves encoding to
 * CmdResponse.
 */
package com.dalvora.sweblelocksystem.dkeysdk.command;

import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;

public class GetNotificationsMaskCmd extends CmdResponse {
    private static final PacketType commandCode = PacketType.GET_NOTIFICATIONS_MASK_CMD;

    public GetNotificationsMaskCmd() {
        super(commandCode);
    }
}

/*
 * Wraps an incoming notifications update. The whole payload is handed to LockState2, and the
 * parsed result is returned by getNotifications.
 */
package com.dalvora.sweblelocksystem.dkeysdk.command;

import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.LockState2;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;
import java.util.List;

public class NotificationsUpdateCmd extends CmdResponse {

    private static final PacketType COMMAND_TYPE = PacketType.NOTIFICATIONS_UPDATE_CMD;

    private LockState2 notifications;

    public NotificationsUpdateCmd(List<Byte> data) {
        super(COMMAND_TYPE);
        notifications = new LockState2(data);
    }

    public LockState2 getNotifications() {
        return notifications;
    }
}

/*
 * Packs seven notification switches into a single mask byte and frames it as a 3-byte packet: type
 * code, length 1, then the mask.
 */
package com.dalvora.sweblelocksystem.dkeysdk.command;

import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;

public class SetEnabledNotificationsMaskCmd extends CmdResponse {

    private final static PacketType command = PacketType.SET_ENABLED_NOTIFICATIONS_MASK_CMD;

    /**
     * Each flag maps to one bit of the mask byte built in toBytes.
     */
    private boolean notifyLock;
    private boolean notifyUnlock;
    private boolean notifyDoorOpen;
    private boolean notifyDoorClosed;
    private boolean notifyBattery;
    private boolean notifyCodeUse;
    private boolean notifyAlarm;

    // region Constructors

    public SetEnabledNotificationsMaskCmd(boolean notifyLock, boolean notifyUnlock, boolean notifyDoorOpen, boolean notifyDoorClosed, boolean notifyBattery,
                                          boolean notifyCodeUse, boolean notifyAlarm) {
        super(command);

        this.notifyLock = notifyLock;
        this.notifyUnlock = notifyUnlock;
        this.notifyDoorOpen = notifyDoorOpen;
        this.notifyDoorClosed = notifyDoorClosed;
        this.notifyBattery = notifyBattery;
        this.notifyCodeUse = notifyCodeUse;
        this.notifyAlarm = notifyAlarm;
    }

    // endregion

    // region Public Methods

    @Override
    public byte[] toBytes() {
        byte data[] = new byte[3];
        data[0] = packetType.getCode();
        data[1] = 1;

        data[2] = 0;    // Data

        // Bit 0 is lock, 1 unlock, 2 door open, 3 door closed, 4 battery, 5 code use and 6 alarm;
        // bit 7 is never set. With lock, battery and alarm on, the mask is 1 | 16 | 64 = 0x51.
        if (notifyLock == true) {
            // Plain assignment works because this is the first bit and the byte starts at zero.
            data[2] = 1;
        }
        if (notifyUnlock == true) {
            data[2] = (byte)(data[2] | (1 << 1));
        }
        if (notifyDoorOpen == true) {
            data[2] = (byte)(data[2] | (1 << 2));
        }
        if (notifyDoorClosed == true) {
            data[2] = (byte)(data[2] | (1 << 3));
        }
        if (notifyBattery == true) {
            data[2] = (byte)(data[2] | (1 << 4));
        }
        if (notifyCodeUse == true) {
            data[2] = (byte)(data[2] | (1 << 5));
        }
        if (notifyAlarm == true) {
            data[2] = (byte)(data[2] | (1 << 6));
        }

        return data;
    }

    // endregion
}

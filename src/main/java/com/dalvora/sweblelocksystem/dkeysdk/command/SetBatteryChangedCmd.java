/*
 * Builds the 11-byte frame that tells a lock its battery was changed. It carries the change date
 * and the lock id, and the length byte of 9 covers bytes 2 to 10.
 */
package com.dalvora.sweblelocksystem.dkeysdk.command;

import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;

public class SetBatteryChangedCmd extends CmdResponse {

    private final static PacketType command = PacketType.SET_CHANGE_BATTERY;

    private long lockId;
    private long batteryChangeDate;

    // region Constructors

    public SetBatteryChangedCmd(long lockId, long batteryChangeDate) {
        super(command);
        this.lockId = lockId;
        this.batteryChangeDate = batteryChangeDate;
    }
    // endregion

    // region Public Methods

    @Override
    public byte[] toBytes() {
        byte data[] = new byte[11];
        data[0] = packetType.getCode();
        data[1] = 9;   // length over payloads

        // The date goes most significant byte first, while the lock id below goes least
        // significant first, so lock id 0x01020304 appears as 04 03 02 01. Byte 10 is always zero.
        data[2] = (byte) ((batteryChangeDate >> 24) & 0xFF);
        data[3] = (byte) ((batteryChangeDate >> 16) & 0xFF);
        data[4] = (byte) ((batteryChangeDate >> 8) & 0xFF);
        data[5] = (byte) ((batteryChangeDate>> 0) & 0xFF);
        data[6] = (byte) ((lockId >> 0) & 0xFF);
        data[7] = (byte) ((lockId >> 8) & 0xFF);
        data[8] = (byte) ((lockId >> 16) & 0xFF);
        data[9] = (byte) ((lockId >> 24) & 0xFF);
        data[10] = 0x00;

        return data;
    }
}

/*
 * Parses a battery info reply into a lock status, a battery value and a raw battery state byte,
 * exposed through getters. The payload must hold at least 14 bytes.
 */
package com.dalvora.sweblelocksystem.dkeysdk.command;

import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.InfoStatus;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;
import java.util.List;

public class BatteryInfoReplyCmd extends CmdResponse {

    private final static PacketType command = PacketType.GET_BATT_INFO_REPLY_CMD;

    private InfoStatus lockStatus;
    private long batteryValue;
    private byte batteryState;

    // region Constructors
    public BatteryInfoReplyCmd(List<Byte> data) {
        super(command);
        lockStatus = InfoStatus.fromCode(data.get(0));
        // Read little-endian, unlike the ids in the other commands: bytes 1 to 4 of 10 27 00 00
        // give 0x2710, that is 10000.
        batteryValue = (long) ((long) (data.get(4) & 0xFF) << 24 |
                (long) (data.get(3) & 0xFF) << 16 |
                (long) (data.get(2) & 0xFF) << 8 |
                (long) (data.get(1) & 0xFF) << 0);
        // Bytes 5 to 10 are read but not used
        data.get(5).byteValue();
        data.get(6).byteValue();
        data.get(7).byteValue();
        data.get(8).byteValue();
        data.get(9).byteValue();
        data.get(10).byteValue();
        // Byte 11 is kept as is, with no mapping to a type.
        batteryState = data.get(11);
        // Bytes 12 and 13 are read but not used
        data.get(12).byteValue();
        // Because of this last read, the constructor throws for any payload shorter than 14 bytes.
        data.get(13).byteValue();

    }

    // endregion

    public long getBatteryValue() { return batteryValue; }

    public byte getBatteryState() {
        return batteryState;
    }

    public InfoStatus getLockStatus() { return lockStatus; }
}

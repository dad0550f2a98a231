/*
 * Builds a 13-byte unlock frame: packet code, length 11, unlock mode, a four-byte key value,
 * activation flags, direction and four one-byte extra values. The fields are stored as given and
 * read only when toBytes runs, so a null enum field throws there.
 */
package com.dalvora.sweblelocksystem.dkeysdk.command;

import com.dalvora.sweblelocksystem.dkeysdk.model.ActivationFlags;
import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.Direction;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;
import com.dalvora.sweblelocksystem.dkeysdk.model.UnlockMode;

public class UnlockCmd extends CmdResponse {
    private static final PacketType commandCode = PacketType.UNLOCK_CMD;

    private UnlockMode lockType;
    private int keyValue;
    private ActivationFlags unlockFlag;
    private Direction unlockState;
    private int extraA;
    private int extraB;
    private int extraC;
    private int extraD;

    public UnlockCmd(UnlockMode lockType, int keyValue, ActivationFlags unlockFlag, Direction unlockState, int extraA, int extraB, int extraC, int extraD) {
        super(commandCode);
        this.lockType = lockType;
        this.keyValue = keyValue;
        this.unlockFlag = unlockFlag;
        this.unlockState = unlockState;
        this.extraA = extraA;
        this.extraB = extraB;
        this.extraC = extraC;
        this.extraD = extraD;
    }

    @Override
    public byte[] toBytes() {
        byte[] payload = new byte[13];
        payload[0] = commandCode.getCode();
        payload[1] = (byte) 11;
        payload[2] = (byte) this.lockType.getCode();

        // Key value in little-endian order.
        payload[3] = (byte) (this.keyValue >> 0 & 255);
        // For key value 0x12345678, positions 3 to 6 hold 78 56 34 12, and a negative value such
        // as -2 gives FE FF FF FF.
        payload[4] = (byte) (this.keyValue >> 8 & 255);
        payload[5] = (byte) (this.keyValue >> 16 & 255);
        payload[6] = (byte) (this.keyValue >> 24 & 255);

        payload[7] = this.unlockFlag.toByte();
        payload[8] = this.unlockState.getCode();
        // The four extra values keep only their low eight bits, so 256 is sent as 0.
        payload[9] = (byte) this.extraA;
        payload[10] = (byte) this.extraB;
        payload[11] = (byte) this.extraC;
        payload[12] = (byte) this.extraD;

        return payload;
    }
}

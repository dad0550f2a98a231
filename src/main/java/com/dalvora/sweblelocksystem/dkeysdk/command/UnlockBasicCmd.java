/*
 * Builds a nine-byte unlock frame: packet code, length 7 and seven one-byte fields, which are
 * unlock mode, activation flags, direction, key value and three extra values. It shares the unlock
 * packet code with UnlockCmd, whose longer frame carries a four-byte key value and a fourth extra
 * value.
 */
package com.dalvora.sweblelocksystem.dkeysdk.command;

import com.dalvora.sweblelocksystem.dkeysdk.model.ActivationFlags;
import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.Direction;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;
import com.dalvora.sweblelocksystem.dkeysdk.model.UnlockMode;

public class UnlockBasicCmd extends CmdResponse {

    private static final PacketType commandCode = PacketType.UNLOCK_CMD;

    private UnlockMode lockType;
    private ActivationFlags unlockFlag;
    private Direction unlockState;
    private int keyValue;
    private int extraA;
    private int extraB;
    private int extraC;

    public UnlockBasicCmd(UnlockMode lockType, ActivationFlags unlockFlag, Direction unlockState, int keyValue, int extraA, int extraB, int extraC) {
        super(commandCode);
        this.lockType = lockType;
        this.unlockFlag = unlockFlag;
        this.unlockState = unlockState;
        this.keyValue = keyValue;
        this.extraA = extraA;
        this.extraB = extraB;
        this.extraC = extraC;
    }

    @Override
    public byte[] toBytes() {
        byte[] payload = new byte[9];
        payload[0] = commandCode.getCode();
        payload[1] = (byte) 7;
        payload[2] = (byte) this.lockType.getCode();
        payload[3] = this.unlockFlag.toByte();
        payload[4] = this.unlockState.getCode();
        // Each int field is cut to its low eight bits, so a key value of 300 is sent as 44 and -1
        // is sent as 0xFF.
        payload[5] = (byte) this.keyValue;
        payload[6] = (byte) this.extraA;
        payload[7] = (byte) this.extraB;
        payload[8] = (byte) this.extraC;

        return payload;
    }
}

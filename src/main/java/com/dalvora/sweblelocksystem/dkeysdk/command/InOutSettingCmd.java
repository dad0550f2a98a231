/*
 * Encodes the in/out setting as a four-byte detector setting packet: the code, a length of 2, the
 * in/out sub-type byte and the direction code.
 */
package com.dalvora.sweblelocksystem.dkeysdk.command;

import com.dalvora.sweblelocksystem.dkeysdk.model.Direction;

public class InOutSettingCmd extends DetectorSettingCmd {

    Direction inOutMode;

    /**
     * Command for setting the in/out mode.
     */
    public InOutSettingCmd(Direction inOutMode) {
        this.inOutMode = inOutMode;
    }

    @Override
    public byte[] toBytes() {
        return new byte[]{packetType.getCode(), 2, SettingType2.IN_OUT_SETTING.getValue(), inOutMode.getCode()};
    }
}

/*
 * Base class for detector setting packets. It fixes the packet type, and its nested enum supplies
 * the sub-type byte that subclasses place right after the length byte.
 */
package com.dalvora.sweblelocksystem.dkeysdk.command;

import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;

public class DetectorSettingCmd extends CmdResponse {

    private static final PacketType COMMAND_TYPE = PacketType.UPDATE_DETECTOR_SETTING_CMD;

    public DetectorSettingCmd() {
        super(COMMAND_TYPE);
    }

    public enum SettingType2 {
        IN_OUT_SETTING((byte) 0x01),
        RSSI_SETTING((byte) 0x02);

        private final byte value;

        SettingType2(byte value) {
            this.value = value;
        }
        public byte getValue() {
            return value;
        }
    }
}

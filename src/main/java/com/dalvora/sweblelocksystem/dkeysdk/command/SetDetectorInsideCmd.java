/*
 * Builds a one-byte frame holding only the detector-inside packet type code, with no length byte
 * or payload.
 */
package com.dalvora.sweblelocksystem.dkeysdk.command;

import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;

public class SetDetectorInsideCmd extends CmdResponse {

    private final static PacketType command = PacketType.SET_DETECTOR_INSIDE_CMD;

    // region Constructors

    public SetDetectorInsideCmd(boolean isInside) {
        super(command);
    }
    // endregion

    // region Public Methods

    @Override
    public byte[] toBytes() {
        byte data[] = new byte[1];

        data[0] = packetType.getCode();

        return data;
    }

    // endregion
}

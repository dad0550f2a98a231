package com.dalvora.sweblelocksystem.dkeysdk.b.response;

import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;

import java.util.List;

/**
 * Unassociated lock response message
 *
 */
public class UnassociateResponse extends CmdResponse {

    /**
     * Type of this response
     */
    private static final PacketType responseType = PacketType.UNASSOCIATE_RSP;

    /**
     * Constructor for byte-list
     *
     * @param data byte list decrypted data
     */
    public UnassociateResponse(List<Byte> data) {

        super(responseType);
        // Byte 0 is the full erase status and byte 1 the device status. At least two bytes are
        // needed or List.get throws.
        int index = 0;

        // Full erase status
        byte fullErase = data.get(index++);

        // Device status
        byte deviceStatus = data.get(index);
    }
}

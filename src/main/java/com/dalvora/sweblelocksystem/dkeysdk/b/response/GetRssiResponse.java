package com.dalvora.sweblelocksystem.dkeysdk.b.response;

import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;

import java.util.List;

/**
 * RSSI values response
 *
 */
public class GetRssiResponse extends CmdResponse {

    /**
     * Type of this response
     */
    private static final PacketType responseType = PacketType.GET_RSSI_RSP;

    /**
     * Rssi values
     */
    private int[] rssiValues;

    /**
     * Constructor
     *
     * @param data byte list decrypted data
     */
    public GetRssiResponse(List<Byte> data) {

        super(responseType);
        int index = 0;
        // Holds five values. More than five bytes throw ArrayIndexOutOfBoundsException, and fewer
        // leave the rest 0.
        rssiValues = new int[5];

        // Rssi values
        for (Byte value : data) {
            // Bytes widen with their sign, so 0xC4 reads as -60.
            rssiValues[index++] = value;
        }
    }

    /**
     * Getter for RSSI-values
     *
     * @return values
     */
    public int[] getRssiValues() {
        return rssiValues;
    }

}

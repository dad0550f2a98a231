package com.dalvora.sweblelocksystem.dkeysdk.b.response;

import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;

import java.util.List;

/**
 * Statistics basic response, basic stuff.
 *
 */
public class GetStatisticsBasicResponse extends CmdResponse {

    /**
     * Type of this response
     */
    private static final PacketType responseType = PacketType.GET_STATISTICS_RSP;

    /**
     * Number of unlocks, total (32-bit)
     */
    private long noUnlocks;

    /**
     * Number of stucks, total (16-bit)
     */
    private long noStucks = 0;

    /**
     * Constructor
     *
     * @param data byte list decrypted data
     */
    public GetStatisticsBasicResponse(List<Byte> data) {
        super(responseType);
        // Unlocks are bytes 0 to 3 big-endian and stucks are bytes 4 and 5, so six bytes are
        // needed. The 0xFFL masks keep counts unsigned, e.g. four 0xFF bytes give 4294967295, not
        // -1.
        int index = 0;

        // Number of unlocks, total (32-bit)
        this.noUnlocks = (data.get(index + 3) & 0xFFL) + ((data.get(index + 2) & 0xFFL) << 8) + ((data.get(index + 1) & 0xFFL) << 16) + ((data.get(index) & 0xFFL) << 24);
        // The stuck count follows directly after the four unlock bytes.
        index += 4;

        // Number of stucks, total (16-bit)
        this.noStucks = (data.get(index + 1) & 0xFFL) + ((data.get(index) & 0xFFL) << 8);
    }

    /**
     * Getter for number of stucks, total (16-bit)
     *
     * @return setting
     */
    public long getNoStucks() {
        return noStucks;
    }

    /**
     * Getter for number of unlocks, total (32-bit)
     *
     * @return setting
     */
    public long getNoUnlocks() {
        return noUnlocks;
    }

}

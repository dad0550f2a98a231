package com.dalvora.sweblelocksystem.dkeysdk.b.response;

import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;

import java.util.List;

/**
 * Statistics basic response, basic stuff.
 *
 */
public class GetStatisticsResponse extends CmdResponse {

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
     * Number of power-on resets, total (16-bit)
     */
    private long restarts = 0;

    /**
     * Number of soft resets, total (8-bit)
     */
    private long swRestarts = 0;
    
    /**
     * Constructor
     *
     * @param data byte list decrypted data
     */
    public GetStatisticsResponse(List<Byte> data) {
        super(responseType);
        // Big-endian fields: unlocks at 0 to 3, stucks at 4 and 5, power-on resets at 6 and 7,
        // soft resets at 8. At least nine bytes are needed or List.get throws.
        int index = 0;

        // Number of unlocks, total (32-bit)
        this.noUnlocks = ((data.get(index + 3) & 0xFFL)) +
                ((data.get(index + 2) & 0xFFL) << 8) +
                ((data.get(index + 1) & 0xFFL) << 16) +
                ((data.get(index + 0) & 0xFFL) << 24);
        // Each 0xFFL mask stops sign extension, e.g. stuck bytes 0x01 0x2C give 300.
        index += 4;

        // Number of stucks, total (16-bit)
        this.noStucks = ((data.get(index + 1) & 0xFFL) << 0) +
                ((data.get(index + 0) & 0xFFL) << 8);
        index += 2;

        // Number of power-on resets, total (16-bit)
        this.restarts = ((data.get(index + 1) & 0xFFL) << 0) +
                ((data.get(index + 0) & 0xFFL) << 8);
        // The soft reset count is a single byte, 0 to 255.
        index += 2;

        // Number of sw resets, total (8-bit)
        this.swRestarts = ((data.get(index + 0) & 0xFFL) << 0);

    }

    /**
     * Getter for number of sw-resets, total (8-bit)
     *
     * @return setting
     */
    public long getSwRestarts() {
        return swRestarts;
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

    /**
     * Getter for number of power-on restarts, total (16-bit)
     *
     * @return setting
     */
    public long getRestarts() {
        return restarts;
    }

}

package com.dalvora.sweblelocksystem.dkeysdk.b.response;

import com.dalvora.sweblelocksystem.dkeysdk.database.Logger2;
import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;

import java.util.List;

/**
 * Statistics basic response, basic stuff.
 *
 */
public class GetStatisticsV23Response extends CmdResponse {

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
     * Number of incomplete startups (16-bit)
     */
    private long numIncompleteStartups = 0;

    /**
     * Constructor
     *
     * @param data byte list decrypted data
     */
    public GetStatisticsV23Response(List<Byte> data) {
        super(responseType);
        // Same layout as GetStatisticsResponse plus a 16-bit count of incomplete startups at bytes
        // 9 and 10, so at least eleven bytes are needed.
        int index = 0;

        // Number of unlocks, total (32-bit)
        this.noUnlocks  = ((data.get(index + 3) & 0xFFL)) +
                ((data.get(index + 2) & 0xFFL) << 8) +
                ((data.get(index + 1) & 0xFFL) << 16) +
                ((data.get(index + 0) & 0xFFL) << 24);
        // Each index step must match the width just read. Changing one shifts every later field.
        index += 4;
        // Number of stucks, total (16-bit)
        this.noStucks = ((data.get(index + 1) & 0xFFL) << 0) +
                ((data.get(index + 0) & 0xFFL) << 8);
        index += 2;
        // Number of power-on resets, total (16-bit)
        this.restarts = ((data.get(index + 1) & 0xFFL) << 0) +
                ((data.get(index + 0) & 0xFFL) << 8);
        index += 2;
        // Number of sw resets, total (8-bit)
        this.swRestarts = ((data.get(index + 0) & 0xFFL) << 0);
        // The one-byte soft reset count moves index by one, so incomplete startups start at offset
        // 9; e.g. 0x00 0x03 there gives 3.
        index += 1;
        // Number of incompleteStartups (16-bit)
        this.numIncompleteStartups = ((data.get(index + 1) & 0xFFL) << 0) +
                                     ((data.get(index + 0) & 0xFFL) << 8);

        // Logs all parsed counts on every construction.
        Logger2.logDebug("GetStatistics", "fields: " +
                this.noUnlocks + " - " + this.noStucks + " - " + this.restarts + " - " +
                this.swRestarts + " - " + this.numIncompleteStartups);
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

    /**
     * Getter for incomplete startups, (16-bit)
     * @return setting
     */
    public long getNumIncompleteStartups() { return numIncompleteStartups; }

    @Override
    public String toString() {
        // The parent's toString text is appended after the closing brace.
        return "GetStatisticsRsp_v23{" +
                "noUnlocks=" + noUnlocks +
                ", noStucks=" + noStucks +
                ", restarts=" + restarts +
                ", swRestarts=" + swRestarts +
                ", numIncompleteStartups=" + numIncompleteStartups +
                "} " + super.toString();
    }
}

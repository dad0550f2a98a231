package com.welviro.dmi;

/**
 * Reads the broadcast content out of a lock's advertisement (its manufacturer specific data).
 */
public class Dmi_BroadcastReceiver {
    public static Dmi_BroadcastContent createFromAdvertisement(byte[] manufactureSpecificDataBytes) {
        return new Dmi_BroadcastContent(manufactureSpecificDataBytes);
    }
}

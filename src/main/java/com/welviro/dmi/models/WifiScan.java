package com.welviro.dmi.models;

import com.welviro.dmi.Dmi_AfiClient_Bridge;

import java.util.List;

/**
 * The access points a bridge sees.
 */
public class WifiScan extends DmiStatus {
    public final List<Dmi_AfiClient_Bridge.AccessPoint> accessPoints;

    public WifiScan(int status, List<Dmi_AfiClient_Bridge.AccessPoint> accessPoints) {
        super(status);
        this.accessPoints = accessPoints;
    }
}

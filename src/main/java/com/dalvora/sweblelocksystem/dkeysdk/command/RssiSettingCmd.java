/*
 * Encodes the RSSI setting as a four-byte detector setting packet whose last byte is 1 when
 * enabled and 0 otherwise.
 */
package com.dalvora.sweblelocksystem.dkeysdk.command;

public class RssiSettingCmd extends DetectorSettingCmd {

    boolean rssiEnabled;

    public RssiSettingCmd(boolean rssiEnabled){
        this.rssiEnabled = rssiEnabled;
    }

    @Override
    public byte[] toBytes() {
        byte[] bytes = {packetType.getCode(), 2, SettingType2.RSSI_SETTING.getValue(), 0};
        if(rssiEnabled){
            bytes[3] = 1;
        }
        return bytes;
    }
}

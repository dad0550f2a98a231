package com.evvelix.mlbluetoothsdk.license;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The licence proper: the command and setting values it allows and when it expires. */
public class LicenseModel {
    private List<Integer> commands = new ArrayList<>();
    private List<Integer> settings = new ArrayList<>();
    private Date expireDate;

    public List<Integer> getCommands() {
        return commands;
    }

    public List<Integer> getSettings() {
        return settings;
    }

    public Date getExpireDate() {
        return expireDate;
    }
}

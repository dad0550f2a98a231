package com.welviro.dmi.models;

import com.welviro.dmi.Dmi_AfiClient_Lock;

import java.util.Map;

/**
 * The lock mechanism settings the lock reported.
 */
public class DmiLockGetMechanismSettings extends DmiStatus {
    public final Map<Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING, Integer> settings;

    public DmiLockGetMechanismSettings(int status, Map<Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING, Integer> settings) {
        super(status);
        this.settings = settings;
    }
}

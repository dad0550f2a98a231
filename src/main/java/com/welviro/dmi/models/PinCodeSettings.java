package com.welviro.dmi.models;

import java.util.Map;

/**
 * The lock's pin code settings.
 */
public class PinCodeSettings extends DmiStatus {
    /** The ordinal of each setting is its tag (digits 1, status 2). */
    public enum PinCodeSetting {
        none,
        DIGITS,
        STATUS
    }

    public final Map<PinCodeSetting, Integer> settings;

    public PinCodeSettings(int status, Map<PinCodeSetting, Integer> settings) {
        super(status);
        this.settings = settings;
    }
}

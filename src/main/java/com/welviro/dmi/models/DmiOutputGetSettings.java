package com.welviro.dmi.models;

/**
 * The output settings as the lock returned them (UniversalOutputSetting.parseOutputSettings reads them).
 */
public class DmiOutputGetSettings extends DmiStatus {
    public final byte[] data;

    public DmiOutputGetSettings(int status, byte[] data) {
        super(status);
        this.data = data;
    }
}

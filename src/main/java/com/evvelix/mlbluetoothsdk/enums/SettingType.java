/*
 * Gives each named lock setting its numeric index.
 */
package com.evvelix.mlbluetoothsdk.enums;

public enum SettingType {
    /**
     * Indexes are not contiguous; the five secondary passcodes take 19 to 23, so passcode n is 18
     * plus n.
     */
    FirmwareCounter(7), PublicConfigurationCounter(8),
    PrimaryPasscodeCounter(9), UnlockTimeout(13),
    PrimaryPasscode(15), SecondaryPasscodeCounter(18),
    SecondaryPasscode1(19), SecondaryPasscode2(20),
    SecondaryPasscode3(21), SecondaryPasscode4(22),
    SecondaryPasscode5(23);

    private final int value;

    SettingType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}

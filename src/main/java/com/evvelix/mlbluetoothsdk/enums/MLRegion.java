/*
 * Pairs each supported region with its two-letter code and converts codes back to regions.
 */
package com.evvelix.mlbluetoothsdk.enums;

import androidx.annotation.Nullable;

import java.util.Arrays;

public enum MLRegion {

    NorthAmerica("NA"), EuropeanUnion("EU");

    private final String value;

    MLRegion(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    @Nullable
    public static MLRegion fromString(String value) {
        return Arrays.stream(MLRegion.values())
                .filter(i -> i.getValue().equals(value))
                .findFirst()
                .orElse(null);
    }
}

package com.evvelix.mlbluetoothsdk.errors;

import com.evvelix.mlbluetoothsdk.enums.MLRegion;

public class MLCannotOperateInRegionError extends Exception {
    public MLCannotOperateInRegionError(MLRegion region) {
        super("The license does not permit operating a product in region " + region);
    }
}

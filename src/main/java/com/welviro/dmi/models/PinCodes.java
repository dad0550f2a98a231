package com.welviro.dmi.models;

import java.util.List;

/**
 * The pin codes the lock returned.
 */
public class PinCodes extends DmiStatus {
    public final List<PinCode> pinCodes;

    public PinCodes(int status, List<PinCode> pinCodes) {
        super(status);
        this.pinCodes = pinCodes;
    }
}

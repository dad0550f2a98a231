package com.welviro.dmi.models;

import java.util.List;

/**
 * The time restriction rules the lock returned.
 */
public class DmiPinCodesTimeRestrictionRules extends DmiStatus {
    public final List<PinCodeTimeRestrictionRule> rules;

    public DmiPinCodesTimeRestrictionRules(int status, List<PinCodeTimeRestrictionRule> rules) {
        super(status);
        this.rules = rules;
    }
}

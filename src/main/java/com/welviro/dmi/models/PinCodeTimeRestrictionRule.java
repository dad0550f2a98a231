package com.welviro.dmi.models;

/**
 * A time restriction rule of the pin codes: its handle and its from and to times.
 */
public class PinCodeTimeRestrictionRule {
    private final int handle;
    private final PinCodeTimeRestrictionRuleTime from, to;

    public PinCodeTimeRestrictionRule(int handle, PinCodeTimeRestrictionRuleTime from, PinCodeTimeRestrictionRuleTime to) {
        this.handle = handle;
        this.from = from;
        this.to = to;
    }

    public int getHandle() {
        return handle;
    }

    public PinCodeTimeRestrictionRuleTime getFrom() {
        return from;
    }

    public PinCodeTimeRestrictionRuleTime getTo() {
        return to;
    }

    @Override
    public String toString() {
        return "rule " + handle + " from " + from + " to " + to;
    }
}

package com.evvelix.mlbluetoothsdk.enums;

public enum ValidationRuleType {
    MAX, MIN, AMAXLEN, AMINLEN, NumberCodeValid, ArrowCodeValid
}

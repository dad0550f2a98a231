/*
 * Accepts an Integer no larger than the configured maximum: with a maximum of 10, 10 passes and 11
 * fails; a null value throws on unboxing.
 */
package com.evvelix.mlbluetoothsdk.security;

import com.evvelix.mlbluetoothsdk.enums.ValidationRuleType;
import com.evvelix.mlbluetoothsdk.validation.ValidationRule;

public final class MaxValueRule extends ValidationRule
{
    private int maxValue;

    public MaxValueRule(int maxValue)
    {
        ValidationRuleType type = ValidationRuleType.MAX;

        this.maxValue = maxValue;
    }

    @Override
    public final boolean isValid(Object value)
    {
        return (Integer) value <= maxValue;
    }
}

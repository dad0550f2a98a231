/*
 * Accepts an Integer no smaller than the configured minimum: with a minimum of 1, 1 passes and 0
 * fails; a null value throws on unboxing.
 */
package com.evvelix.mlbluetoothsdk.security;

import com.evvelix.mlbluetoothsdk.enums.ValidationRuleType;
import com.evvelix.mlbluetoothsdk.validation.ValidationRule;

public final class MinValueRule extends ValidationRule
{
    private int minValue;

    public MinValueRule(int minValue)
    {
        ValidationRuleType type = ValidationRuleType.MIN;

        this.minValue = minValue;
    }

    @Override
    public final boolean isValid(Object value)
    {
        return (Integer) value >= minValue;
    }
}

/*
 * Checks that a string array holds no more entries than a fixed limit.
 */
package com.evvelix.mlbluetoothsdk.security;

import com.evvelix.mlbluetoothsdk.enums.ValidationRuleType;
import com.evvelix.mlbluetoothsdk.validation.ValidationRule;

public final class ArrayMaxLengthRule extends ValidationRule<String[]>
{
    private int maxLength;

    public ArrayMaxLengthRule(int maxLength)
    {
        ValidationRuleType type = ValidationRuleType.AMAXLEN;
        this.maxLength = maxLength;
    }

    @Override
    public final boolean isValid(Object value)
    {
        // A length equal to the limit passes, and a value that is not a String[] fails the cast
        // with ClassCastException.
        return ((String[])value).length <= this.maxLength;
    }
}

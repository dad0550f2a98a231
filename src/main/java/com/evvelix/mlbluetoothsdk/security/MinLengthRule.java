/*
 * Accepts a string array holding at least the configured number of elements: with a minimum of 4,
 * three elements fail and four pass; a null array throws.
 */
package com.evvelix.mlbluetoothsdk.security;

import com.evvelix.mlbluetoothsdk.enums.ValidationRuleType;
import com.evvelix.mlbluetoothsdk.validation.ValidationRule;

public final class MinLengthRule extends ValidationRule<String[]>
{
    private int minLength;

    public MinLengthRule(int minLength)
    {
        ValidationRuleType type = ValidationRuleType.AMINLEN;

        this.minLength = minLength;
    }

    @Override
    public final boolean isValid(Object value)
    {
        String[] stringArray = (String[]) value;

        return stringArray.length >= minLength;
    }
}

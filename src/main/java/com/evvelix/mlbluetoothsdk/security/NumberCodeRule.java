/*
 * Rejects a string array whose first element is exactly "0" and accepts any other first element;
 * an empty array throws when element 0 is read.
 */
package com.evvelix.mlbluetoothsdk.security;

import com.evvelix.mlbluetoothsdk.enums.ValidationRuleType;
import com.evvelix.mlbluetoothsdk.validation.ValidationRule;

public final class NumberCodeRule extends ValidationRule<String[]>
{
    public NumberCodeRule()
    {
        ValidationRuleType type = ValidationRuleType.NumberCodeValid;
    }

    @Override
    public final boolean isValid(Object value)
    {
        String[] stringArray = (String[]) value;
        return !stringArray[0].equals("0");
    }
}

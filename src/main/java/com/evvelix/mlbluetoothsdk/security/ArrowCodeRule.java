/*
 * Accepts a string array only when its first element is "U" and every element is exactly one of U,
 * L, D or R.
 */
package com.evvelix.mlbluetoothsdk.security;

import com.evvelix.mlbluetoothsdk.enums.ValidationRuleType;
import com.evvelix.mlbluetoothsdk.validation.ValidationRule;

public final class ArrowCodeRule extends ValidationRule<String[]>
{
    public ArrowCodeRule()
    {
        ValidationRuleType type = ValidationRuleType.ArrowCodeValid;
    }

    @Override
    public final boolean isValid(Object value)
    {
        String[] stringArray = (String[]) value;

        if (!stringArray[0].equals("U")) {
            return false;
        }

        for (String string : stringArray) {
            // matches tests the whole string, so an element such as "UL" or "u" fails.
            if (!string.matches("U|L|D|R")) {
                return false;
            }
        }

        return true;
    }
}

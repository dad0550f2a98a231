/*
 * Builds a list of validation rules from a pipe-separated threshold string and checks one stored
 * value against all of them. The constructor scans each segment for keywords and, where needed,
 * parses an integer limit in parentheses. runChecks applies the rules in insertion order and stops
 * at the first failure.
 */
package com.evvelix.mlbluetoothsdk.validation;

import com.evvelix.mlbluetoothsdk.security.MinLengthRule;
import com.evvelix.mlbluetoothsdk.security.ArrayMaxLengthRule;
import com.evvelix.mlbluetoothsdk.security.ArrowCodeRule;
import com.evvelix.mlbluetoothsdk.security.MaxValueRule;
import com.evvelix.mlbluetoothsdk.security.MinValueRule;
import com.evvelix.mlbluetoothsdk.security.NumberCodeRule;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MemoryValidation<T>
{
    private T value;
    private List<ValidationRule> rules;

    public MemoryValidation(String thresholds, T aValue)
    {
        value = aValue;
        rules = new ArrayList<ValidationRule>();

        ValidationRule rule = null;

        for (String threshold : thresholds.split("\\|"))
        {
            if (threshold.contains("MAX"))
            {
                int limit = parseLimit(threshold);
                rule = new MaxValueRule(limit);
            }

            if (threshold.contains("MIN"))
            {
                int limit = parseLimit(threshold);
                rule = new MinValueRule(limit);
            }

            // The checks run in sequence, so a later match overwrites rule: "AMAXLEN(8)" first
            // builds MaxValueRule(8) through the "MAX" test, then replaces it with
            // ArrayMaxLengthRule(8).
            if (threshold.contains("AMAXLEN"))
            {
                int limit = parseLimit(threshold);
                rule = new ArrayMaxLengthRule(limit);
            }

            if (threshold.contains("AMINLEN"))
            {
                int limit = parseLimit(threshold);
                rule = new MinLengthRule(limit);
            }

            // These keywords match in any case, while the limit keywords above match uppercase
            // only.
            if (threshold.toUpperCase().contains("NUMBERCODEVALID"))
            {
                rule = new NumberCodeRule();
            }

            if (threshold.toUpperCase().contains("ARROWCODEVALID"))
            {
                rule = new ArrowCodeRule();
            }

            if (rule != null)
            {
                rules.add(rule);
            }
        }
    }

    private static int parseLimit(String aThreshold)
    {
        int limit = 0;
        // Uses the text inside parentheses. With several groups the last one wins, so "MAX(5)(9)"
        // gives 9. With none the limit stays 0, and non-numeric content throws
        // NumberFormatException.
        Matcher m = Pattern.compile("\\(([^)]+)\\)").matcher(aThreshold);
        while(m.find()) {
            limit = Integer.parseInt(m.group(1));
        }
        return limit;
    }

    /**
     * An empty rule list passes.
     */
    public boolean runChecks()
    {
        for (ValidationRule rule : rules)
        {
            if (!rule.isValid(value))
            {
                return false;
            }
        }
        return true;
    }
}

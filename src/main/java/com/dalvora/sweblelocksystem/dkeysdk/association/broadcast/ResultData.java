/*
 * Named result whose typed values are looked up by key and type; CallbackRegistry passes it to
 * matching callbacks.
 */
package com.dalvora.sweblelocksystem.dkeysdk.association.broadcast;

import com.dalvora.sweblelocksystem.dkeysdk.database.ExtraValue;

import java.util.ArrayList;
import java.util.List;

public class ResultData {

    private String name;
    private List<ExtraValue> values = new ArrayList<>();

    public void setValues(List<ExtraValue> values) {
        this.values = values;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the first value whose device name equals key and whose type is STRING; a same-key
     * value of another type is skipped, and no match yields null.
     */
    public String getString(String key) {
        for (ExtraValue extraValue : values) {
            if (extraValue.getDeviceName().equals(key) && extraValue.getType() == ExtraValue.ExtraType.STRING) {
                return extraValue.getStringValue();
            }
        }
        return null;
    }

    /**
     * Type must match as well as key: a value stored as INT 5 under "count" gives getInt("count",
     * 0) = 5 but getLong("count", -1) = -1.
     */
    public int getInt(String key, int defultVal) {
        for (ExtraValue extraValue : values) {
            if (extraValue.getDeviceName().equals(key) && extraValue.getType() == ExtraValue.ExtraType.INT) {
                return extraValue.getIntValue();
            }
        }
        return defultVal;
    }

    public long getLong(String key, long defultVal) {
        for (ExtraValue extraValue : values) {
            if (extraValue.getDeviceName().equals(key) && extraValue.getType() == ExtraValue.ExtraType.LONG) {
                return extraValue.getLongValue();
            }
        }
        return defultVal;
    }
}

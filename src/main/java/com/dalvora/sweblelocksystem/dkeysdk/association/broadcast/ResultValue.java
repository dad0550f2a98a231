/*
 * Plain holder of a key, an ExtraValue type tag, a long value and an int value, kept in
 * CallbackGroup lists. Setting the type neither clears nor checks either numeric field, and
 * numbers never set read as 0.
 */
package com.dalvora.sweblelocksystem.dkeysdk.association.broadcast;

import com.dalvora.sweblelocksystem.dkeysdk.database.ExtraValue;

public class ResultValue {
    private String key;
    private ExtraValue.ExtraType type;
    private long longValue;
    private int intValue;

    public void setType(ExtraValue.ExtraType type) {
        this.type = type;
    }

    public long getLongValue() {
        return longValue;
    }

    public String getKey() {
        return key;
    }

    public ExtraValue.ExtraType getType() {
        return type;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setLongValue(long longValue) {
        this.longValue = longValue;
    }

    public void setIntValue(int intValue) {
        this.intValue = intValue;
    }

    public int getIntValue() {
        return intValue;
    }
}

/*
 * Pairs one key with a String, long or int value. The constructor chosen by the value's static
 * type records which one in type, and readers switch on getType to choose the matching getter.
 */
package com.dalvora.sweblelocksystem.dkeysdk.database;

/**
 * EXTRA VALUE
 *
 * extra data that we send via broadcast (@see BroadcastIntent)
 */

public class ExtraValue<T> {

    /**
     * Holds the key that EventBroadcaster uses as the Intent extra name.
     */
    private String deviceName;
    private String stringValue;
    /**
     * Only the field matching type is set; the others keep their defaults of 0 or null.
     */
    private long longValue;
    private int intValue;

    public enum ExtraType {
        STRING, LONG, INT;
    }

    private ExtraType type;

    public ExtraValue(String name, String value) {
        deviceName = name;
        stringValue = value;
        type = ExtraType.STRING;
    }

    /**
     * Overload resolution picks this for an int argument and the long version below for a long, as
     * BroadcastIntent.addInt and addLong rely on.
     */
    public ExtraValue(String name, int value) {
        deviceName = name;
        intValue = value;
        type = ExtraType.INT;
    }

    public ExtraValue(String name, long value) {
        deviceName = name;
        longValue = value;
        type = ExtraType.LONG;
    }

    public int getIntValue() {
        return intValue;
    }

    public long getLongValue() {
        return longValue;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getStringValue() {
        return stringValue;
    }

    public ExtraType getType() {
        return type;
    }

    @Override
    public String toString(){
        // All three value fields are printed whatever the type, so the unset ones show 0 or null.
        return "BroadcastExtra{" +
                "deviceName='" + deviceName + '\'' +
                ", stringValue='" + stringValue + '\'' +
                ", longValue=" + longValue +
                ", intValue=" + intValue +
                ", type=" + type +
                '}';
    }
}

/*
 * Holds a final shared lock object and mutable public static values; the class has no methods.
 */
package com.evvelix.mlbluetoothsdk.security;

public final class SharedState
{
    public static final Object lock = new Object();
    public static char marker;
    public static int index;
    public static int total;
    public static int count;
    public static char separator;
    public static int offset;
    public static int limit;
}

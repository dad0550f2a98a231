/*
 * Shared static lock object with index and count, both zero initially.
 */
package com.evvelix.mlbluetoothsdk.security;

public final class SessionState {
    public static final Object lock = new Object();
    public static int index;
    public static int count;
}

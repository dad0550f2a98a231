/*
 * Shared static lock object and generation counter starting at zero.
 */
package com.evvelix.mlbluetoothsdk.security;

public final class SessionLock {
    public static final Object lock = new Object();
    public static int generation = 0;
}

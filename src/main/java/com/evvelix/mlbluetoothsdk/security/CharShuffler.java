/*
 * Reorders chars by the bits of id: characters whose bit i equals offset fill slots 0 to 3, and
 * the others fill from slot 4 on. Each side overflows into the other once it is full.
 */
package com.evvelix.mlbluetoothsdk.security;

public final class CharShuffler {
    public static final Object lock = new Object();
    public static int position;
    public static int offset;

    public static char[] shuffle(long id, char[] chars, int offset) {
        int end = chars.length;
        char[] shuffled = new char[end];

        int front = 0;
        int back = 4;

        for (int i = 0; i < chars.length; i++) {
            long position = ((id >>> i) & 1);

            // With id 5, "abcdef" and offset 1, the result is "acefbd". Long shifts use i mod 64.
            if (position == offset && front < 4 || back >= end) {
                shuffled[front] = chars[i];
                front++;
            } else {
                shuffled[back] = chars[i];
                back++;
            }
        }


        return shuffled;
    }
}

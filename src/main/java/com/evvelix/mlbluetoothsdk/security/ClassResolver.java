package com.evvelix.mlbluetoothsdk.security;

/**
 * Resolves the SDK's session crypto class, whose name the SDK keeps in an encoded table. That table
 * and the class are not in this tree, so every lookup fails with ClassNotFoundException, which the
 * callers report as a failed encrypt, decrypt or session start.
 */
public final class ClassResolver {
    private ClassResolver() {
    }

    public static Object resolve(int start, char key, int length) throws ClassNotFoundException {
        throw new ClassNotFoundException("session crypto class not available");
    }
}

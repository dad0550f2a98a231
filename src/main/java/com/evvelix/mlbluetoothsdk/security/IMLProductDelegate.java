package com.evvelix.mlbluetoothsdk.security;

/**
 * Decodes a licence token for LicenseManager. The token format is the SDK maker's and is not in this
 * tree, so no token decodes: every call throws, and LicenseManager refuses the licence.
 */
public final class IMLProductDelegate {
    private IMLProductDelegate() {
    }

    public static String decode(String token) {
        throw new IllegalArgumentException("licence token not accepted");
    }
}

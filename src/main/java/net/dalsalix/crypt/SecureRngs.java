/*
 * Creates SecureRng objects, each backed by its own new SecureRandom that fills the whole buffer
 * given to nextBytes.
 */
package net.dalsalix.crypt;

import java.security.SecureRandom;

public class SecureRngs {
    public static SecureRng create() {
        final SecureRandom secRandom = new SecureRandom();
        return new SecureRng() {
            @Override
            public void nextBytes(byte[] buffer) {
                secRandom.nextBytes(buffer);
            }
        };
    }
}

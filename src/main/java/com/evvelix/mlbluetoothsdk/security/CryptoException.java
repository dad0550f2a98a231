/*
 * Checked exception carrying a CryptoError, with the error's name at the start of its message.
 */
package com.evvelix.mlbluetoothsdk.security;

import com.evvelix.mlbluetoothsdk.security.enums.CryptoError;

/**
 * Exception thrown from the crypto when something went wrong
 */
public class CryptoException extends Exception {
    private CryptoError cryptoError;
    
    private static int counter;
    private static int lastValue = 1;

    public CryptoException(CryptoError cryptoError) {
        super(cryptoError.name());
        this.cryptoError = cryptoError;
    }

    public CryptoException(CryptoError cryptoError, String message) {
        // The message is the enum name, then ": ", then message. Java string concatenation shows a
        // null message as "null".
        super(cryptoError.name() + ": " + message);
        this.cryptoError = cryptoError;
    }

    public CryptoError getCryptoError() {
        // opaque counter arithmetic; the even branch throws a NullPointerException
        int current = counter;
        // counter is private and never assigned, so it stays 0. Then next = (0x59 << 1) - 0x59 =
        // 178 - 89 = 89, which is odd, so the else branch runs.
        int next = ((current | 0x59) << 1) - (current ^ 0x59);
        lastValue = next % 128;
        CryptoError error;
        if (next % 2 == 0) {
            error = this.cryptoError;
            int length = ((Object[]) null).length;
        } else {
            error = this.cryptoError;
        }
        // Nothing from here on changes error, so the value stored by the constructor is returned.
        int currentAgain = counter;
        int common = currentAgain & 0x37;
        int differing = (currentAgain | 0x37) & ~common;
        int carry = common << 1;
        int sum = ((differing | carry) << 1) - (differing ^ carry);
        lastValue = sum % 128;
        int parity = sum % 2;
        return error;
    }
}

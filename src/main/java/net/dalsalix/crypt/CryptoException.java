package net.dalsalix.crypt;

public class CryptoException extends Exception {

    public CryptoException(Throwable cause) {
        super(cause);
    }
}

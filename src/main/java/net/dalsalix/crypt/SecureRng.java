package net.dalsalix.crypt;

public interface SecureRng {

    void nextBytes(byte[] buffer);
}

package net.dalsalix.crypt;

public interface CryptoTransform {

    byte[] doFinal() throws CryptoException;

    byte[] doFinal(byte[] input, int offset, int length) throws CryptoException;

    int getBlockSize();

    byte[] update(byte[] input, int offset, int length);
}

package net.dalsalix.crypt;

/**
 * A symmetric cipher with its key and IV; each transform it creates is independent.
 */
public interface CipherAlgorithm {

    CryptoTransform createDecrypter() throws CryptoException;

    CryptoTransform createEncrypter() throws CryptoException;

    void setIv(byte[] iv);

    void setKey(byte[] key);
}

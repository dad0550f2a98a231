package net.dalsalix.mc.model;

/**
 * A lock key as the server hands it out inside CryptArtifacts: its reference, the key bytes and
 * the algorithms it is used with. A class, not an interface, so Gson can read and store it.
 */
public class SymmetricKey {

    private SymmetricCipherAlgorithm cipherAlgorithm;
    private HashAlgorithm hashAlgorithm;
    private byte[] key;
    private byte[] keyRef;

    public SymmetricCipherAlgorithm getCipherAlgorithm() {
        return cipherAlgorithm;
    }

    public HashAlgorithm getHashAlgorithm() {
        return hashAlgorithm;
    }

    public byte[] getKey() {
        return key;
    }

    public byte[] getKeyRef() {
        return keyRef;
    }
}

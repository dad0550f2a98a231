package net.dalsalix.mc.model;

public interface SymmetricKey {

    SymmetricCipherAlgorithm getCipherAlgorithm();

    HashAlgorithm getHashAlgorithm();

    byte[] getKey();

    byte[] getKeyRef();
}

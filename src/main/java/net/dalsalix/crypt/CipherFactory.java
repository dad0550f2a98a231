package net.dalsalix.crypt;

public interface CipherFactory {

    CipherAlgorithm create(CipherType cipherType, ChainingMode chainingMode, PaddingType paddingType);
}

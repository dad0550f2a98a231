package net.dalsalix.crypt;

/**
 * Gives the CipherFactory that builds JCA ciphers: the transformation is named from the cipher
 * type, chaining mode and padding, e.g. "AES/CBC/PKCS5Padding".
 */
public class CipherFactories {

    private static final CipherFactory INSTANCE = new CipherFactory() {
        @Override
        public CipherAlgorithm create(CipherType cipherType, ChainingMode chainingMode, PaddingType paddingType) {
            String keyAlg = cipherType == CipherType.Aes ? "AES" : null;
            String padding = paddingType == PaddingType.Pkcs5 ? "PKCS5Padding" : "NoPadding";
            return new CipherAlgorithmImpl(keyAlg, keyAlg + "/" + chainingMode.name() + "/" + padding);
        }
    };

    public static CipherFactory getInstance() {
        return INSTANCE;
    }
}

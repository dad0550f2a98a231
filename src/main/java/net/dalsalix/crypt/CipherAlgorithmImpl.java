/*
 * Adapts a javax.crypto Cipher to CipherAlgorithm: setKey and setIv only store arrays, and each
 * createEncrypter or createDecrypter call builds a fresh Cipher from them and returns a
 * CryptoTransform that forwards to it, rewrapping GeneralSecurityException as CryptoException.
 */
package net.dalsalix.crypt;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CipherAlgorithmImpl implements CipherAlgorithm {

    /**
     * keyAlg names the key algorithm for SecretKeySpec, such as "AES"; algSpec is the full
     * transformation for Cipher.getInstance, such as "AES/ECB/NoPadding".
     */
    private final String keyAlg;
    private final String algSpec;
    private byte[] key;
    private byte[] iv;

    public CipherAlgorithmImpl(String keyAlg, String algSpec) {
        this.keyAlg = keyAlg;
        this.algSpec = algSpec;
    }

    private CryptoTransform createCryptoTransform(boolean encrypt) throws CryptoException {
        final Cipher cipher;
        try {

            cipher = Cipher.getInstance(algSpec);
            int jcaMode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;

            // The key is read here, so setKey must come before creating a transform; a null key
            // makes SecretKeySpec throw IllegalArgumentException, which is not wrapped.
            SecretKeySpec jcaKey = new SecretKeySpec(key, keyAlg);

            // With no IV the cipher is initialized without parameters, as ECB needs; CMAC sets an
            // IV only on its CBC cipher.
            if (iv != null) {
                cipher.init(jcaMode, jcaKey, new IvParameterSpec(iv));
            } else {
                cipher.init(jcaMode, jcaKey);
            }
        } catch (GeneralSecurityException e) {
            throw new CryptoException(e);
        }
        // Each transform owns its Cipher, so CBC chaining carries across its update calls but is
        // never shared with other transforms.
        return new CryptoTransform() {

            @Override
            public byte[] doFinal() throws CryptoException {
                try {
                    return cipher.doFinal();
                } catch (GeneralSecurityException e) {
                    throw new CryptoException(e);
                }
            }

            @Override
            public int getBlockSize() {
                return cipher.getBlockSize();
            }

            @Override
            public byte[] update(byte[] input, int offset, int length) {
                return cipher.update(input, offset, length);
            }

            @Override
            public byte[] doFinal(byte[] input, int offset, int length) throws CryptoException {
                try {
                    return cipher.doFinal(input, offset, length);
                } catch (GeneralSecurityException e) {
                    throw new CryptoException(e);
                }
            }

        };
    }

    @Override
    public CryptoTransform createDecrypter() throws CryptoException {
        return createCryptoTransform(false);
    }

    @Override
    public CryptoTransform createEncrypter() throws CryptoException {
        return createCryptoTransform(true);
    }

    @Override
    public void setIv(byte[] iv) {
        this.iv = iv;
    }

    @Override
    public void setKey(byte[] key) {
        this.key = key;
    }
}

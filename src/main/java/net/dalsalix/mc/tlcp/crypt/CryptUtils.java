/*
 * Supplies the symmetric crypto pieces used by the protocol layer: random IVs, an AES cipher in
 * CBC mode with PKCS5 padding, and CMAC-based signature builders chosen by hash algorithm. Only
 * AES is supported, and any other cipher algorithm raises ProtocolException with code 21. Each
 * signature builder is a lambda that checks the key's cipher and hash algorithm before computing
 * its MAC.
 */
package net.dalsalix.mc.tlcp.crypt;

import java.util.Arrays;

import net.dalsalix.crypt.CMAC;
import net.dalsalix.crypt.ChainingMode;
import net.dalsalix.crypt.CipherAlgorithm;
import net.dalsalix.crypt.CipherFactories;
import net.dalsalix.crypt.CipherType;
import net.dalsalix.crypt.PaddingType;
import net.dalsalix.crypt.SecureRngs;
import net.dalsalix.mc.model.HashAlgorithm;
import net.dalsalix.mc.model.SymmetricCipherAlgorithm;
import net.dalsalix.mc.model.SymmetricKey;
import net.dalsalix.mc.tlcp.ProtocolException;

public class CryptUtils {

    public interface SignatureBuilder {
        byte[] buildSignature(SymmetricKey key, final byte[] payload, final byte[] nonce, final byte[] modifier)
                throws ProtocolException;
    }

    /**
     * A new 16-byte IV is filled from a fresh secure RNG on every call, so repeated calls never
     * share an IV buffer.
     */
    public static byte[] generateIV(SymmetricCipherAlgorithm algorithm) throws ProtocolException {
        switch (algorithm) {
            case Aes:
                final byte[] iv = new byte[16];
                SecureRngs.create().nextBytes(iv);
                return iv;
            default:
                throw new ProtocolException(21);
        }
    }

    public static CipherAlgorithm getCipher(SymmetricCipherAlgorithm algorithm) throws ProtocolException {
        switch (algorithm) {
            case Aes:
                return CipherFactories.getInstance().create(CipherType.Aes, ChainingMode.CBC, PaddingType.Pkcs5);
            default:
                throw new ProtocolException(21);
        }
    }

    /**
     * Unknown hash algorithms throw UnsupportedOperationException when the builder is requested,
     * not ProtocolException.
     */
    public static SignatureBuilder getSignatureBuilder(HashAlgorithm algorithm) {
        switch (algorithm) {
            case Cmac8:
                return (key, payload, nonce, modifier) -> {
                    if (key.getCipherAlgorithm() != SymmetricCipherAlgorithm.Aes) {
                        throw new ProtocolException(21,
                                "Unknown hash algorithm " + key.getCipherAlgorithm() + ".");
                    }
                    if (key.getHashAlgorithm() != HashAlgorithm.Cmac8) {
                        throw new ProtocolException(20);
                    }

                    // The payload is cloned so that the XOR below never changes the caller's
                    // array.
                    byte[] data = payload.clone();

                    if (modifier != null) {
                        // The modifier is XORed onto the tail of the data. For example, a 10-byte
                        // payload with a 4-byte modifier changes bytes 6 to 9. A 3-byte payload
                        // with a 5-byte modifier is first zero-extended to 5 bytes.
                        if (modifier.length > data.length)
                            data = Arrays.copyOf(data, modifier.length);
                        for (int i = 0; i < modifier.length; i++) {
                            data[data.length - modifier.length + i] ^= modifier[i];
                        }
                    }

                    try {
                        return CMAC.cmac(key.getKey(), data, 8, nonce);
                    } catch (Exception ex) {
                        // Checked failures from CMAC reach callers as an unchecked
                        // RuntimeException, not as ProtocolException.
                        throw new RuntimeException(ex);
                    }
                };
            case Cmac2_8:
                return (key, payload, nonce, modifier) -> {
                    if (key.getCipherAlgorithm() != SymmetricCipherAlgorithm.Aes) {
                        throw new ProtocolException(21,
                                "Unknown hash algorithm " + key.getCipherAlgorithm() + ".");
                    }
                    if (key.getHashAlgorithm() != HashAlgorithm.Cmac2_8) {
                        throw new ProtocolException(20);
                    }

                    // This variant takes no modifier and rejects one with code 0.
                    if (modifier != null) {
                        throw new ProtocolException(0);
                    }

                    CipherAlgorithm cipher =
                            CipherFactories.getInstance().create(CipherType.Aes, ChainingMode.ECB, PaddingType.None);

                    // ECB uses no IV, so it is cleared before the key is set.
                    cipher.setIv(null);
                    cipher.setKey(key.getKey());

                    try {

                        // A derived key is made by encrypting the key with itself in ECB without
                        // padding, so the key length must be a whole number of AES blocks. That
                        // derived key is then used for the CMAC, with no nonce.
                        byte[] k = cipher.createEncrypter().doFinal(key.getKey(), 0, key.getKey().length);
                        return CMAC.cmac(k, payload, 8, null);

                    } catch (Exception ex) {
                        throw new RuntimeException(ex);
                    }
                };
            default:
                throw new UnsupportedOperationException();
        }
    }
}

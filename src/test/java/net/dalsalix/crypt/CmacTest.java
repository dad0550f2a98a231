package net.dalsalix.crypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.util.Arrays;

import org.junit.Test;

public class CmacTest {

    public static byte[] hex(String s) {
        byte[] b = new BigInteger("01" + s, 16).toByteArray();
        return Arrays.copyOfRange(b, 1, b.length);
    }

    private static final byte[] KEY = hex("2b7e151628aed2a6abf7158809cf4f3c");
    private static final String MSG = "6bc1bee22e409f96e93d7e117393172aae2d8a571e03ac9c9eb76fac45af8e51"
            + "30c81c46a35ce411e5fbc1191a0a52eff69f2445df4f9b17ad2b417be66c3710";

    /** RFC 4493 AES-CMAC vectors: empty, one block, a partial last block, four blocks. */
    @Test
    public void cmacMatchesRfc4493() throws Exception {
        assertArrayEquals(hex("bb1d6929e95937287fa37d129b756746"), CMAC.cmac(KEY, new byte[0], 16, null));
        assertArrayEquals(hex("070a16b46b4d4144f79bdd9dd04a287c"), CMAC.cmac(KEY, hex(MSG.substring(0, 32)), 16, null));
        assertArrayEquals(hex("dfa66747de9ae63030ca32611497c827"), CMAC.cmac(KEY, hex(MSG.substring(0, 80)), 16, null));
        assertArrayEquals(hex("51f0bebf7e3b9d92"), CMAC.cmac(KEY, hex(MSG), 8, null));
    }

    /** FIPS-197 AES-128 block vector through ECB; CBC with PKCS5 pads and round-trips. */
    @Test
    public void cipherFactoryBuildsJcaCiphers() throws Exception {
        CipherAlgorithm ecb = CipherFactories.getInstance().create(CipherType.Aes, ChainingMode.ECB, PaddingType.None);
        ecb.setKey(hex("000102030405060708090a0b0c0d0e0f"));
        byte[] plain = hex("00112233445566778899aabbccddeeff");
        assertArrayEquals(hex("69c4e0d86a7b0430d8cdb78070b4c55a"), ecb.createEncrypter().doFinal(plain, 0, 16));

        CipherAlgorithm cbc = CipherFactories.getInstance().create(CipherType.Aes, ChainingMode.CBC, PaddingType.Pkcs5);
        cbc.setKey(KEY);
        cbc.setIv(new byte[16]);
        byte[] enc = cbc.createEncrypter().doFinal(plain, 0, 5);
        assertEquals(16, enc.length);
        assertArrayEquals(Arrays.copyOf(plain, 5), cbc.createDecrypter().doFinal(enc, 0, enc.length));
    }

    @Test(expected = CryptoException.class)
    public void badKeyLengthIsCryptoException() throws Exception {
        CipherAlgorithm ecb = CipherFactories.getInstance().create(CipherType.Aes, ChainingMode.ECB, PaddingType.None);
        ecb.setKey(new byte[5]);
        ecb.createEncrypter();
    }
}

package net.dalsalix.crypt;

import java.util.Arrays;

import net.dalsalix.nfc.Utils;

/**
 * Utility class implementing the CMAC algorithm described in
 * "NIST Special Publication 800-38B: Recommendation for Block Cipher Modes of
 * Operation: The CMAC Mode for Authentication".
 */
public class CMAC {

    // Reduction value for 64-bit block sizes, LSB only.
    private final static byte R64_LSB = (byte) 0x1b; // 00011011 binary

    // Reduction value for 128-bit block sizes, LSB only.
    private final static byte R128_LSB = (byte) 0x87; // 10000111 binary

    /**
     * Computes a CMAC and returns its first macLength bytes. key.length is used as the block size,
     * so it must equal the cipher's block size, 8 or 16, or generateSubkeys throws
     * IllegalArgumentException. A null iv starts the CBC chain from zeros.
     */
    public static byte[] cmac(CipherType cipherType, byte[] key, byte[] input, int macLength, byte[] iv, boolean initializeIv)
            throws CryptoException {
        // Section 6.1: Generate Subkeys

        // 1. Let L = CIPHKL(0b)
        CipherFactory cf = CipherFactories.getInstance();
        CipherAlgorithm cipher = cf.create(cipherType, ChainingMode.ECB, PaddingType.None);

        int blockSize = key.length;
        byte[] k1 = new byte[blockSize];
        byte[] k2 = new byte[blockSize];

        cipher.setKey(key);

        generateSubkeys(cipher.createEncrypter(), k1, k2);

        CipherAlgorithm chainedCipher = cf.create(cipherType, ChainingMode.CBC, PaddingType.None);
        chainedCipher.setKey(key);
        chainedCipher.setIv(iv != null ? iv : new byte[blockSize]);
        CryptoTransform tr = chainedCipher.createEncrypter();

        // 2. Let n be ceiling(len(M)/b), where the blocks are counted from
        // right to left. i.e. full blocks are in front of any partial
        // block at the end of the data.
        //
        // 3. Let M1, M2.. Mn*1, Mn* denote the unique sequence of bit
        // strings such that M = M1 || M2 || .. Mn*. So all of
        // M1..Mn*1 are complete blocks.
        int completeBlocks = input.length == 0 ? 0 : (input.length - 1) / blockSize;
        int remainingCompleteBytes = completeBlocks * blockSize;
        int lastBlockLength = input.length - remainingCompleteBytes;

        // The ciphertext of the leading blocks is discarded. Only the CBC chaining state carried
        // into the next update matters.
        tr.update(input, 0, remainingCompleteBytes);

        // The buffer starts zero-filled, so the bytes after the 0x80 marker already form the 10*
        // padding.
        byte[] lastblock = new byte[blockSize];
        Utils.copyBytes(input, remainingCompleteBytes, lastBlockLength, lastblock, 0);

        // 4: If Mn* is a complete block, let Kn = (K1 XOR Mn*)
        // Otherwise (if Mn* is partial block of u bits), let
        // Kn = (K2 XOR (Mn* || 10j1))
        if (lastBlockLength == blockSize) {
            Utils.xorIp(lastblock, k1);
        } else {
            // pad the end of the message with "1000*..."
            lastblock[lastBlockLength] = (byte) 0x80;
            Utils.xorIp(lastblock, k2);
        }
        // The last CBC output block is the full tag before truncation.
        byte[] transformed = tr.update(lastblock, 0, blockSize);

        byte[] result = Arrays.copyOfRange(transformed, 0, macLength);

        if (initializeIv && iv != null) {
            // Update IV with last block.
            Utils.copyBytes(transformed, 0, iv, 0, Math.max(transformed.length, iv.length));
        }

        return result;
    }

    public static byte[] cmac(byte[] key, byte[] input, int macLength, byte[] iv)
            throws CryptoException {
        return cmac(CipherType.Aes, key, input, macLength, iv, false);
    }

    /**
     * Derives the subkeys. L is the encryption of an all-zero block. K1 is L shifted left one bit,
     * XORed with R if a bit fell out. K2 is K1 treated the same way.
     */
    private static void generateSubkeys(CryptoTransform encrypter, byte[] k1, byte[] k2) {
        int blockSize = encrypter.getBlockSize();
        if (k1.length != blockSize || k2.length != blockSize) {
            throw new IllegalArgumentException();
        }

        byte[] zeros = new byte[blockSize];
        byte[] l = encrypter.update(zeros, 0, blockSize);

        byte r = getR(blockSize);

        // R goes only into the last byte because the higher bytes of the reduction constant are
        // zero.
        if (leftShift1Bit(l)) { // msb was set before the shift
            l[l.length - 1] = (byte) (l[l.length - 1] ^ r);
        }

        Utils.copyBytes(l, 0, blockSize, k1, 0);

        // generate k2 from k1
        if (leftShift1Bit(l)) {
            l[l.length - 1] = (byte) (l[l.length - 1] ^ r);
        }
        Utils.copyBytes(l, 0, blockSize, k2, 0);
    }

    /**
     * Shifts the whole array, read big-endian, left by one bit in place and returns the bit pushed
     * out of byte 0. It walks from the last byte so each byte receives the carry from its right
     * neighbour.
     */
    private static boolean leftShift1Bit(byte[] array) {
        int carry = 0;
        for (int i = array.length - 1; i >= 0; i--) {
            boolean shiftedOut = (array[i] & 0x80) != 0; // Out has MSB
            array[i] <<= 1;
            array[i] |= carry;// In has LSB
            carry = shiftedOut ? 1 : 0;// Save the MSB value from this round
        }
        return carry != 0;
    }

    private static byte getR(int blockSize) {
        switch (blockSize) {
            case 8:
                return R64_LSB;
            case 16:
                return R128_LSB;
            default:
                throw new IllegalArgumentException();
        }
    }
}

/*
 * Per-connection crypto state for lock messages, built on AesCipherHelper: two 16-byte AES session
 * keys and two rolling 16-byte IVs. In encrypted mode, outgoing data goes through encryptData,
 * which XORs a block with AES outputs of the secondary IV under the primary, secondary and primary
 * keys. Incoming data goes through decryptData, which does the same with the primary IV. Otherwise
 * only the primary key is set up, and each block is XORed with the next AES encryption of the
 * chosen IV. The IVs advance on every call, so both ends must process messages in the same order.
 */
package com.dalvora.sweblelocksystem.dkeysdk.database;

import com.dalvora.sweblelocksystem.dkeysdk.model.LockUtils2;

import java.util.Arrays;

/**
 * CRYPTO HELPER
 *
 * class that makes sure that messages exchanged with a lock are encrypted/decrypted with the correct IVs
 * and with the current session keys.
 *
 */

public class CryptoHelper {
    private static final String TAG = "h";

    // Selects byte to identify the messages primary/secondary IVs
    private boolean secondaryIvActive = false;
    private boolean encrypted = false; // Is the device using crypted or non-crypted connection
    private boolean hasSecondaryKey = false; //if true - includes the secondary keys.

    private AesCipherHelper crypto; // AES library
    private byte[] primaryIv; // Primary IV (16 bytes)
    /**
     * Starts as a new 16-byte array; invalidateSession copies the primary IV into it.
     */
    private byte[] secondaryIv; // Secondary IV (16 bytes)

    // Constructor with already derived session keys
    public CryptoHelper(byte[] sessionKeys, byte[] primaryIv) {
        // This constructor splits sessionKeys directly into the two keys without the SHA-256 step
        // of the four-argument constructor, even though it sets hasSecondaryKey. sessionKeys must
        // hold at least 32 bytes, or the arraycopy calls throw.
        Logger2.logDebug(TAG, "IV: " + LockUtils2.toHex(primaryIv));

        this.primaryIv = primaryIv;
        this.hasSecondaryKey = true;
        encrypted = true;
        secondaryIv = new byte[16];
        secondaryIvActive = false;

        Logger2.logDebug(TAG, "SESSION KEYS: " + LockUtils2.toHex(sessionKeys) );

        byte[] primaryKey = new byte[16];
        System.arraycopy(sessionKeys, 0, primaryKey, 0, 16);

        byte[] secondaryKey = new byte[16];
        System.arraycopy(sessionKeys, 16, secondaryKey, 0, 16);

        crypto = new AesCipherHelper();
        crypto.initSessionCiphers(primaryKey, secondaryKey);
    }

    // Constructor without keys
    public CryptoHelper() {
        crypto = new AesCipherHelper();
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    // Encrypt a block with the primary, secondary and again the primary key
    public byte[] encryptBlock(byte[] data) {
        // data is encrypted under the primary key, then the secondary, then the primary again, so
        // its length must be a multiple of 16.
        byte[] intermediate = crypto.encryptWithPrimary(data);
        intermediate = crypto.encryptWithSecondary(intermediate);
        return crypto.encryptWithPrimary(intermediate);
    }

    public byte[] aesEcbEncrypt(byte[] value, byte[] secretKey) {
        return crypto.aesEcbEncrypt(value, secretKey);
    }

    public byte[] aesCfbDecrypt(byte[] value, byte[] secretKey, byte[] iv) {
        return crypto.aesCfbDecrypt(value, secretKey, iv);
    }

    public byte[] encryptWithPrimaryKey(byte[] data) {
        return crypto.encryptWithPrimary(data);
    }

    /**
     * Fixed 16-byte block that invalidateSession passes through xorWithIv for its side effect of
     * advancing the primary IV; the XOR result is dropped.
     */
    private byte xorplain[] = new byte[]{ 0x49, 0x74, 0x73, 0x20, 0x6E, 0x6F, 0x74, 0x20, 0x61, 0x20, 0x73, 0x65, 0x63, 0x72, 0x65, 0x74 };

    // Switch to the secondary IV (copied from the primary IV) and advance the primary IV
    public void invalidateSession(int protocolVersion) {
        // The copy comes before the primary IV is changed, so the secondary stream starts from the
        // old primary IV. The loop assumes the primary IV is 16 bytes, the size of secondaryIv.
        secondaryIvActive = true;
        // reset secondary iv
        for (int i = 0; i < primaryIv.length; i++) {
            secondaryIv[i] = primaryIv[i];
        }
        // Only protocol versions above 0x0d (13) flip the first IV byte. For example, a first byte
        // of 0x10 XOR 0xAB becomes 0xBB.
        if(protocolVersion > 0x0d) {
            // obfuscate primary iv
            primaryIv[0] = (byte)(primaryIv[0] ^ 0xAB);
        }
        xorWithIv(xorplain, false);
    }

    // Encrypt a message with the secondary IV/KEY set (encrypted) or the IV selected by secondaryIvActive
    public byte[] encryptData(byte[] data) {
        // Encrypted mode always uses the secondary IV stream here, whatever secondaryIvActive
        // says.
        if (encrypted) {
            return encryptWithSecondaryIv(data);
        }

        //BLE crypt
        return xorWithIv(data, secondaryIvActive);
    }

    // Decrypt a message using the PRIMARY IV + KEY set
    public byte[] decryptData(byte[] data) {
        if (encrypted) {
            return encryptWithPrimaryIv(data);
        }

        // BLE crypt
        return xorWithIv(data, false);
    }

    //Xor crypto
    private byte[] xorWithIv(byte[] data, boolean secondary) {
        // Only the first 16 bytes of data are used and data must have at least that many. The
        // result is always 16 bytes, or null if the AES step fails.
        byte[] output = new byte[16];
        if (!secondary) {
            // The IV is replaced by its own encryption before the XOR, so each call uses and
            // consumes the next block of the stream.
            primaryIv = crypto.encryptWithPrimary(primaryIv);
            if (primaryIv == null) return null;
            for (int i = 0; i < 16; i++) {
                output[i] = (byte) (primaryIv[i] ^ data[i]);
            }
        } else {
            Logger2.logDebug(TAG, "CRYPT: using secondary IV");
            secondaryIv = crypto.encryptWithPrimary(secondaryIv);
            if (secondaryIv == null) return null;
            for (int i = 0; i < 16; i++) {
                output[i] = (byte) (secondaryIv[i] ^ data[i]);
            }
        }
        return output;
    }

    // Encrypt with the secondary keyset
    private byte[] encryptWithSecondaryIv(byte[] data) {
        byte[] output = new byte[16];
        // Working on a copy keeps the same starting IV for all three AES steps, while the field
        // gets a new value.
        byte[] redactedIv = Arrays.copyOf(secondaryIv, 16);
        byte[] aesResult = crypto.encryptWithPrimary(redactedIv);
        if (aesResult == null) return null;
        for (int i = 0; i < 16; i++) {
            output[i] = (byte) (aesResult[i] ^ data[i]);
        }

        aesResult = crypto.encryptWithSecondary(redactedIv);
        if (aesResult == null) return null;
        for (int i = 0; i < 16; i++) {
            output[i] = (byte) (aesResult[i] ^ output[i]);
        }

        // The stored secondary IV advances to its primary-key encryption, which is also the third
        // value XORed in.
        secondaryIv = crypto.encryptWithPrimary(redactedIv);
        if (secondaryIv == null) return null;
        for (int i = 0; i < 16; i++) {
            output[i] = (byte) (secondaryIv[i] ^ output[i]);
        }
        return output;
    }

    // Encrypt with the primary keyset
    private byte[] encryptWithPrimaryIv(byte[] data) {
        byte[] output = new byte[16];
        // The copy keeps the old IV for the secondary- and primary-key steps after the field has
        // advanced at the line below.
        byte[] redactedIv = Arrays.copyOf(primaryIv, 16);
        primaryIv = crypto.encryptWithPrimary(primaryIv);
        if (primaryIv == null) return null;
        for (int i = 0; i < 16; i++) {
            output[i] = (byte) (primaryIv[i] ^ data[i]);
        }

        byte[] aesResult = crypto.encryptWithSecondary(redactedIv);
        if (aesResult == null) return null;
        for (int i = 0; i < 16; i++) {
            output[i] = (byte) (aesResult[i] ^ output[i]);
        }

        aesResult = crypto.encryptWithPrimary(redactedIv);
        if (aesResult == null) return null;
        for (int i = 0; i < 16; i++) {
            output[i] = (byte) (aesResult[i] ^ output[i]);
        }
        return output;
    }

    // Sets the keys and encryption type
    public void setKeys(byte[] sessionKeys, byte[] primaryIv, boolean encrypt) {
        // The primaryIv argument is only used for the key derivation and for hasSecondaryKey; it
        // is not stored in the field.
        encrypted = encrypt;
        hasSecondaryKey = primaryIv != null;
        if(encrypted) {
            if (hasSecondaryKey) {
                // The 48 bytes are session key bytes 0..31 followed by the 16-byte IV. SHA-256 of
                // that gives 32 bytes: bytes 0..15 become the primary key and 16..31 the secondary
                // key.
                byte[] tempBuf = new byte[48];
                System.arraycopy(sessionKeys, 0, tempBuf, 0, 16);
                System.arraycopy(sessionKeys, 16, tempBuf, 16, 16);
                System.arraycopy(primaryIv, 0, tempBuf, 32, 16);
                byte[] hash = crypto.sha256(tempBuf);

                byte[] primaryKey = new byte[16];
                System.arraycopy(hash, 0, primaryKey, 0, 16);

                byte[] secondaryKey = new byte[16];
                System.arraycopy(hash, 16, secondaryKey, 0, 16);

                crypto.initSessionCiphers(primaryKey, secondaryKey);
            } else {
                byte[] primaryKey = new byte[16];
                System.arraycopy(sessionKeys, 0, primaryKey, 0, 16);

                byte[] secondaryKey = new byte[16];
                System.arraycopy(sessionKeys, 16, secondaryKey, 0, 16);

                crypto.initSessionCiphers(primaryKey, secondaryKey);
            }
        } else {
            // Outside encrypted mode the whole sessionKeys array is the AES key, so its length
            // must be 16, 24 or 32.
            crypto.initPrimaryCipher(sessionKeys);
        }
    }

    final private static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    // Converts bytes to Hex
    public static String toHex(byte[] bytes) {
        // Same conversion as CipherManager.bytesToHex: two uppercase digits per byte.
        char[] chars = new char[bytes.length * 2];
        for( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            chars[j * 2] = HEX_DIGITS[v >>> 4];
            chars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(chars);
    }

    public CryptoHelper(byte[] sessionKeys, byte[] primaryIv, boolean encrypted, boolean hasSecondary) {
        // The IV array is kept by reference, and invalidateSession writes its first byte in place
        // until an AES step replaces the array.
        this.primaryIv = primaryIv;
        this.encrypted = encrypted;
        this.hasSecondaryKey = hasSecondary;
        secondaryIv = new byte[16];
        crypto = new AesCipherHelper();
        secondaryIvActive = false;

        if (encrypted) {
            // With a secondary key the session keys are hashed together with the IV, as in
            // setKeys; without one they are split as given.
            if (hasSecondary) {

                Logger2.logDebug(TAG, "SECRET KEY: " + LockUtils2.toHex(sessionKeys));

                Logger2.logDebug(TAG, "IV: " + LockUtils2.toHex(primaryIv));

                byte[] tempBuf = new byte[48];
                System.arraycopy(sessionKeys, 0, tempBuf, 0, 16);
                System.arraycopy(sessionKeys, 16, tempBuf, 16, 16);
                System.arraycopy(primaryIv, 0, tempBuf, 32, 16);
                byte[] hash = crypto.sha256(tempBuf);

                Logger2.logDebug(TAG, "SESSION KEYS: " + LockUtils2.toHex(hash));

                byte[] primaryKey = new byte[16];
                System.arraycopy(hash, 0, primaryKey, 0, 16);

                byte[] secondaryKey = new byte[16];
                System.arraycopy(hash, 16, secondaryKey, 0, 16);

                crypto.initSessionCiphers(primaryKey, secondaryKey);
            } else {
                byte[] primaryKey = new byte[16];
                System.arraycopy(sessionKeys, 0, primaryKey, 0, 16);

                byte[] secondaryKey = new byte[16];
                System.arraycopy(sessionKeys, 16, secondaryKey, 0, 16);

                crypto.initSessionCiphers(primaryKey, secondaryKey);
            }
        } else {
            crypto.initPrimaryCipher(sessionKeys);
        }
    }


    // The names the authentication manager uses for the members above: outgoing data is
    // encrypted with encryptData, incoming decrypted with decryptData, the triple hash is
    // encryptBlock, the single hash the primary key alone, and the protocol version switches the
    // session as invalidateSession does.
    public static String toHexString(byte[] bytes) { return toHex(bytes); }
    public byte[] encrypt(byte[] data) { return encryptData(data); }
    public byte[] decrypt(byte[] data) { return decryptData(data); }
    public boolean isTripleEncryption() { return isEncrypted(); }
    public byte[] hashTriple(byte[] data) { return encryptBlock(data); }
    public byte[] hashSingle(byte[] data) { return encryptWithPrimaryKey(data); }
    public byte[] calcHash(byte[] value, byte[] secretKey) { return aesEcbEncrypt(value, secretKey); }
    /**
     * Not a plain setter: each call runs invalidateSession, so two calls copy and advance the IVs
     * twice.
     */
    public void setProtocolVersion(int protocolVersion) { invalidateSession(protocolVersion); }
}

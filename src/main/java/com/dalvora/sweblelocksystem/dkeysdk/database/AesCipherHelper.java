/*
 * Holds two AES ciphers in ECB mode with no padding, both set up for encryption only. It also
 * offers one-shot AES ECB encryption, AES CFB decryption and SHA-256. initSessionCiphers, or
 * initPrimaryCipher for the primary key alone, must run before encryptWithPrimary or
 * encryptWithSecondary, because those call doFinal on the stored cipher fields. Every method
 * catches its checked crypto exception, logs it through Logger2 and returns null or leaves the
 * field as it was, so callers see failure as a null result.
 */
package com.dalvora.sweblelocksystem.dkeysdk.database;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES CIPHER HELPER
 * AES and SHA-256 methods for the session encryption
 */

public class AesCipherHelper {
    private static final String LOG_TAG = "j";
    /**
     * Stays null until initPrimaryCipher or initSessionCiphers assigns it.
     */
    private Cipher primaryCipher;
    /**
     * Only initSessionCiphers assigns this; initPrimaryCipher leaves it as it was.
     */
    private Cipher secondaryCipher;

    public void initPrimaryCipher(byte[] primaryKey) {
        // The key length picks AES-128, AES-192 or AES-256 (16, 24 or 32 bytes). A length AES
        // rejects surfaces as an exception from init, which the catch below logs.
        SecretKeySpec _aesPrimaryKey = new SecretKeySpec(primaryKey, 0, primaryKey.length, "AES");
        try {
            primaryCipher = Cipher.getInstance("AES/ECB/NoPadding");
            primaryCipher.init(Cipher.ENCRYPT_MODE, _aesPrimaryKey);
        } catch (GeneralSecurityException e) {
            Logger2.logException(e, LOG_TAG,"Was not able to initialize cipher");
        }
    }

    // Encrypt message with the secondary key
    public byte[] encryptWithSecondary(byte[] message) {
        try {
            // With NoPadding the message length must be a multiple of 16 bytes, or doFinal throws
            // and null is returned. ECB encrypts each 16-byte block on its own, so 16 bytes in
            // gives 16 bytes out.
            return secondaryCipher.doFinal(message);
        } catch (GeneralSecurityException e) {
            Logger2.logException(e, LOG_TAG,"Was not able to crypt text");
        }
        return null;
    }

    // Encrypt message with the primary key
    public byte[] encryptWithPrimary(byte[] message) {
        try {
            return primaryCipher.doFinal(message);
        } catch (GeneralSecurityException e) {
            Logger2.logException(e, LOG_TAG,"Was not able to crypt text");
        }
        return null;
    }

    //init the primary and secondary ciphers
    public void initSessionCiphers(byte[] primaryKey, byte[] secondaryKey) {
        SecretKeySpec _aesPrimaryKey = new SecretKeySpec(primaryKey, 0, primaryKey.length, "AES");
        SecretKeySpec _aesSecondaryKey = new SecretKeySpec(secondaryKey, 0, secondaryKey.length, "AES");

        try {
                // Both ciphers are built in one try, so a failure on the primary key skips the
                // secondary.
                primaryCipher = Cipher.getInstance("AES/ECB/NoPadding");
                primaryCipher.init(Cipher.ENCRYPT_MODE, _aesPrimaryKey);

                secondaryCipher = Cipher.getInstance("AES/ECB/NoPadding");
                secondaryCipher.init(Cipher.ENCRYPT_MODE, _aesSecondaryKey);

        } catch (GeneralSecurityException e) {
            Logger2.logException(e, LOG_TAG,"Was not able to initialize cipher");
        }

    }

    /**
     * Builds a new cipher on each call and does not touch the stored session ciphers. The IV must
     * be 16 bytes. Because CFB works as a stream mode, the output has the same length as value.
     */
    public byte[] aesCfbDecrypt(byte[] value, byte[] secretKey, byte[] iv) {
        SecretKeySpec _aesPrimaryKey = new SecretKeySpec(secretKey, 0, secretKey.length, "AES");
        IvParameterSpec _iv = new IvParameterSpec(iv);
        try {
            Cipher decryptCipher = Cipher.getInstance("AES/CFB/NoPadding");
            decryptCipher.init(Cipher.DECRYPT_MODE, _aesPrimaryKey, _iv);
            return decryptCipher.doFinal(value);
        } catch (GeneralSecurityException e) {
            Logger2.logException(e, LOG_TAG,"");
        }
        return null;
    }

    /**
     * Same transformation as encryptWithPrimary, but under a key given with the call. value must
     * be a multiple of 16 bytes long.
     */
    public byte[] aesEcbEncrypt(byte[] value, byte[] secretKey) {
        SecretKeySpec _aesPrimaryKey = new SecretKeySpec(secretKey, 0, secretKey.length, "AES");
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, _aesPrimaryKey);
            return cipher.doFinal(value);
        } catch (GeneralSecurityException e) {
            Logger2.logException(e, LOG_TAG,"");
        }
        return null;
    }

    /**
     * Returns a 32-byte digest; CryptoHelper splits it into two 16-byte keys. Any exception, null
     * input included, is logged and gives null.
     */
    public byte[] sha256(byte[] data) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return md.digest(data);
        }
        catch (Exception e) {
            Logger2.logError(LOG_TAG,"Could not do sha-256 of keys: " + e.getMessage());
        }
        return null;
    }

}

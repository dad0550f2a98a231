/*
 * Process-wide singleton around one AES-256 key in the Android keystore, used with AES/GCM to turn
 * strings into a hex ciphertext and hex IV pair (EncryptedValue) and back. The constructor loads
 * the keystore and creates the key under the alias if it is absent. Each encrypt and decrypt then
 * looks the key up again by alias. Key creation and encryption need API level 23 (M) or higher;
 * below that no key is made and encrypt returns null. Failures are logged and come back as null
 * results, not exceptions.
 */
package com.dalvora.sweblelocksystem.dkeysdk.database;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * CIPHER MANAGER
 *
 * crypt methods backed by a key in the Android keystore
 *
 */

public class CipherManager {

    private static final String LOG_TAG = "b";
    /**
     * Created by the first getInstance call and returned by every later one.
     */
    private static CipherManager instance;
    private String keyAlias = "";
    private KeyStore keyStore; // android secret store

    /**
     * The alias argument counts only on the first call: getInstance("a") followed by
     * getInstance("b") returns the manager bound to "a" both times.
     */
    public static CipherManager getInstance(String keyAlias) {
        if (instance == null) {
            instance = new CipherManager(keyAlias);
        }
        return instance;
    }

    // Constructor for cipher with key alias name
    private CipherManager(String keyAlias) {
        this.keyAlias = keyAlias;
        try {
            // Keystore exceptions are logged and swallowed, so the instance exists even when key
            // setup failed.
            ensureKey();
        } catch (Exception e) {
            Logger2.logError(LOG_TAG, "Could not create AndroidKeyStoreHandler: " + e.getMessage());
        }
    }

    // Loads the keystore and generates a new AES key if the alias is missing
    private void ensureKey() throws Exception
    {
        //Ensure keystore is initialised
        keyStore = KeyStore.getInstance("AndroidKeyStore");
        // A KeyStore must be loaded before containsAlias or getEntry can be used; the
        // AndroidKeyStore provider takes null parameters.
        keyStore.load(null);
        // An existing key is reused, so values encrypted in earlier runs can still be decrypted.
        if (!keyStore.containsAlias(keyAlias))
        {
            KeyGenerator keyGenerator = KeyGenerator. getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                //Use keygen params for >= M
                KeyGenParameterSpec params = new KeyGenParameterSpec.Builder( keyAlias,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setRandomizedEncryptionRequired(false)
                        .setKeySize(256)
                        .build();
                // Requesting GCM with no padding here has to match the AES/GCM/NoPadding
                // transformation used in encryptInternal and decryptBytes.
                keyGenerator.init(params);
                keyGenerator.generateKey();
            } else {
                Logger2.logError(LOG_TAG, "SKD level too low, could not generate key!");
            }
        }
    }

    // Decrypts a string
    public String decrypt(EncryptedValue encryptedValue) {
        // Both fields must be non-null hex strings of even length, because these conversions run
        // before the try below.
        byte[] ciphertext = hexToBytes(encryptedValue.getCiphertext());
        byte[] iv = hexToBytes(encryptedValue.getIv());

        String decryptedText = null;
        try {
            // A wrong key or an altered ciphertext or IV fails the GCM tag check. The exception is
            // logged here and decrypt returns null.
            decryptedText = decryptBytes(ciphertext, iv);
        } catch (Exception e) {
            Logger2.logError(LOG_TAG, "Decrypting data caused exception: " + e.getMessage());
        }

        return decryptedText;
    }

    //KEYSTORE AEAD
    // Encryption
    public EncryptedValue encrypt(String text) {
        EncryptedValue value = null;
        try {
            value = encryptInternal(text);
        } catch (Exception e) {
            Logger2.logError(LOG_TAG, "Encrypting data caused exception: " + e.getMessage());
        }
        return value;
    }

    // Encrypts a string
    private EncryptedValue encryptInternal(String plainText) {
        try {
            //Encrypt data. Basic steps are to create cipher with key and iv data
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // No IV is passed, so the cipher is given one at init and getIV reads it back
                // below. GCM appends a 16-byte tag: for example, 5 bytes of UTF-8 text give 21
                // bytes, or 42 hex characters.
                c.init(Cipher.ENCRYPT_MODE, getSecretKey2());
                byte[] cipherText = c.doFinal(plainText.getBytes("UTF-8"));
                String cipherTextHex = bytesToHex(cipherText);
                String ivHex = bytesToHex(c.getIV());

                EncryptedValue encryptedValue = new EncryptedValue(cipherTextHex, ivHex);
                return encryptedValue;
            } else {
                Logger2.logError(LOG_TAG, "SDK lower than M, cannot initialize cipher!");
            }
        } catch (Exception e) {
            Logger2.logError(LOG_TAG, "Encrypting data caused exception: " + e.getMessage());
        }
        return null;
    }

    // Get the secret key
    private SecretKey getSecretKey2() throws Exception
    {
        // If the alias has no entry, getEntry returns null and getSecretKey throws. A non-secret
        // entry fails the cast. Callers catch both.
        KeyStore.SecretKeyEntry secretEntry = (KeyStore.SecretKeyEntry)keyStore.getEntry(keyAlias, null);
        return secretEntry.getSecretKey();
    }

    // DECRYPTION
    // Decrypts a string
    private String decryptBytes(byte[] cipherText, byte[] ivData) throws Exception {
        Logger2.logDebug(LOG_TAG, "Decrypting IV with length: " + ivData.length);

        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag length matches the default tag the encrypting cipher appended; any other
        // length fails authentication.
        final GCMParameterSpec spec = new GCMParameterSpec(128, ivData);
        c.init(Cipher.DECRYPT_MODE, getSecretKey2(), spec);
        byte[] decrypted = c.doFinal(cipherText);
        return bytesToUtf8(decrypted);
    }

    // Converts a HEX to bytes
    public byte[] hexToBytes(String s) {
        // Each pair of characters makes one byte: "3F" gives (3 << 4) + 15 = 63. The length must
        // be even, because each step also reads charAt(i + 1).
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    final private static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    // Converts bytes to Hex
    public String bytesToHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for( int j = 0; j < bytes.length; j++ ) {
            // Masking to 0..255 keeps negative bytes from indexing outside the table: byte -1
            // becomes 255, giving "FF".
            int v = bytes[j] & 0xFF;
            chars[j * 2] = HEX_DIGITS[v >>> 4];
            chars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(chars);
    }

    // Converts bytes to a UTF-8 string
    public String bytesToUtf8( byte[] bytes) {
        try {
            // The catch falls back to the platform default charset.
            return new String( bytes, "UTF-8" );
        } catch( Exception e ) {
            return new String( bytes );
        }
    }
}

/*
 * Holds two hex strings together, an AES-GCM ciphertext with its tag and the IV it was made with,
 * as CipherManager.encrypt produces and CipherManager.decrypt consumes.
 */
package com.dalvora.sweblelocksystem.dkeysdk.database;

/**
 * ENCRYPTED VALUE
 *
 * class capsulating both ciphertext and iv
 */
public class EncryptedValue {
    private String ciphertext;
    private String iv;

    public EncryptedValue(String ciphertext, String iv) {
        this.ciphertext = ciphertext;
        this.iv = iv;
    }

    public String getCiphertext() {
        return ciphertext;
    }

    public String getIv() {
        return iv;
    }
}

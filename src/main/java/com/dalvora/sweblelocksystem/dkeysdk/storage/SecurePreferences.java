package com.dalvora.sweblelocksystem.dkeysdk.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalvora.sweblelocksystem.dkeysdk.database.CipherManager;
import com.dalvora.sweblelocksystem.dkeysdk.database.EncryptedValue;

/**
 * The SDK's preferences: plain strings, and strings kept encrypted under the app tag's key in
 * the Android key store (cipher text and IV stored side by side).
 */
public class SecurePreferences {

    private static SecurePreferences instance;

    private final SharedPreferences preferences;
    private final CipherManager cipherManager;

    private SecurePreferences(Context context, String appTag) {
        preferences = context.getSharedPreferences(appTag, Context.MODE_PRIVATE);
        cipherManager = CipherManager.getInstance(appTag);
    }

    public static void initialize(Context context, String appTag) {
        instance = new SecurePreferences(context, appTag);
    }

    public static SecurePreferences getInstance() {
        return instance;
    }

    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public String getEncrypted(String key) {
        String cipherText = preferences.getString(key, null);
        String iv = preferences.getString(key + "-IV", null);
        if (cipherText == null || iv == null) {
            return null;
        }
        return cipherManager.decrypt(new EncryptedValue(cipherText, iv));
    }

    public void putEncrypted(String key, String value) {
        EncryptedValue encrypted = cipherManager.encrypt(value);
        if (encrypted != null) {
            preferences.edit().putString(key, encrypted.getCiphertext()).putString(key + "-IV", encrypted.getIv()).apply();
        }
    }
}

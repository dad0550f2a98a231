/*
 * Stores objects as Gson JSON in SharedPreferences, encrypting the partition name, each id and
 * each value with AES keys derived from the file name and a password. Encryption is deterministic,
 * so get, save and delete find an entry by encrypting the plain id again and using the result as
 * the preference key. Every plaintext is prefixed with a salt built from the file name, partition
 * and, for values, the id, and decryption rejects any plaintext without the expected prefix, so an
 * entry moved under another key fails to read.
 */
package net.dalsalix.mc.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import com.google.gson.Gson;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.dalsalix.mc.rest.GsonUtils;

public class EncryptingDao<T> implements Dao<T> {
    private static String CHARSET = "UTF-8";

    private final String fileName;
    private final Context context;
    private final Class<T> type;
    /**
     * keyKey, from the first 16 digest bytes, encrypts partition names and ids; valueKey, from the
     * last 16, encrypts stored values.
     */
    private final SecretKey keyKey;
    private final SecretKey valueKey;

    public EncryptingDao(Context context, String fileName, Class<T> type, String password) {
        if (password == null) {
            throw new IllegalArgumentException();
        }

        // The encoded name goes into salts, while the keys are derived from the name as given.
        this.fileName = Uri.encode(fileName);
        this.context = context;
        this.type = type;

        SecretKey[] derivedKeys = buildDerivedKeys(fileName, password);

        this.keyKey = derivedKeys[0];
        this.valueKey = derivedKeys[1];
    }

    /**
     * SHA-256 over the UTF-8 bytes of the fixed prefix, file name and password yields 32 bytes,
     * split into two AES-128 keys; the same inputs always give the same keys, which is what lets
     * stored data be read back. Any failure is rethrown unchecked.
     */
    private SecretKey[] buildDerivedKeys(String fileName, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            String mergedString = "pwd" + fileName + password;
            byte[] mergedBytes = mergedString.getBytes(CHARSET);

            digest.update(mergedBytes);
            byte[] derivedKeyBytes = digest.digest();

            SecretKey firstKey = new SecretKeySpec(derivedKeyBytes, 0, 16, "AES");
            SecretKey secondKey = new SecretKeySpec(derivedKeyBytes, 16, 16, "AES");

            return new SecretKey[]{ firstKey, secondKey };
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Reverses encrypt: decode URL-safe Base64, decrypt, then require and strip the salt prefix. A
     * wrong key, wrong salt or corrupted text throws a RuntimeException instead of returning data.
     */
    private String decrypt(SecretKey key, String salt, String encrypted) {
        try {
            Cipher cipher = getCipher(key, Cipher.DECRYPT_MODE);

            byte[] encryptedBytes = Base64.decode(encrypted, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            byte[] decryptedBytes = cipher.doFinal(encryptedBytes);

            String decrypted = new String(decryptedBytes, CHARSET);

            if (!decrypted.startsWith(salt)) {
                throw new RuntimeException();
            }

            return decrypted.substring(salt.length());
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    private String decryptId(String partition, String encryptedId) {
        String salt = fileName + ";" + Uri.encode(partition) + ";";
        return decrypt(keyKey, salt, encryptedId);
    }

    private T decryptValue(Gson gson, String partition, String id, String encrypted) {
        String value = decryptValue(partition, id, encrypted);

        if (value == null) {
            return null;
        }
        else {
            return gson.fromJson(value, type);
        }
    }

    private String decryptValue(String partition, String id, String encrypted) {
        try {
            String salt = getValuePrefix(partition, id);
            return decrypt(valueKey, salt, encrypted);
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * The salt is prepended before encrypting, and the output uses URL-safe Base64 without padding
     * or line breaks, so it can serve as a preference key and inside a file name.
     */
    private String encrypt(SecretKey key, String salt, String value) {
        try {
            Cipher cipher = getCipher(key, Cipher.ENCRYPT_MODE);

            String valueWithSalt = salt + value;

            byte[] valueWithSaltBytes = valueWithSalt.getBytes(CHARSET);
            byte[] encryptedBytes = cipher.doFinal(valueWithSaltBytes);

            String encrypted = Base64.encodeToString(encryptedBytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);

            return encrypted;
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * The id salt holds file and partition but not the id, so the same id in two partitions
     * encrypts differently.
     */
    private String encryptId(String partition, String id) {
        String salt = fileName + ";" + Uri.encode(partition) + ";";
        return encrypt(keyKey, salt, id);
    }

    private String encryptValue(String partition, String id, String value) {
        String salt = getValuePrefix(partition, id);
        return encrypt(valueKey, salt, value);
    }

    private Cipher getCipher(SecretKey derivedKey, int mode) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The IV is constant, so the same key and salted text always produce the same
            // ciphertext; lookups by id depend on this.
            IvParameterSpec iv = new IvParameterSpec(new byte[16]);

            cipher.init(mode, derivedKey, iv);

            return cipher;
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    private String getPrefsName(String partition) {
        // Encrypts the partition with the file name as salt, so each partition of each store maps
        // to its own preferences file; every store shares the data_ prefix.
        String encodedPartition = Uri.encode(encrypt(keyKey, fileName, partition));
        return "data_" + encodedPartition;
    }

    private SharedPreferences getSharedPreferences(String partition) {
        String prefsName = getPrefsName(partition);

        return context.getSharedPreferences(
                prefsName,
                Context.MODE_PRIVATE);
    }

    /**
     * Example: file "keyE", partition "u1", id "k" give the prefix "keyE;u1;k;".
     */
    private String getValuePrefix(String partition, String id) {
        String encodedPartition = Uri.encode(partition);

        return fileName + ";" + encodedPartition + ";" + id + ";";
    }

    @Override
    public void delete(String partition, String id) {
        SharedPreferences prefs = getSharedPreferences(partition);
        SharedPreferences.Editor edit = prefs.edit();

        edit.remove(encryptId(partition, id));

        edit.commit();
    }

    @Override
    public void deletePartition(String partition) {
        SharedPreferences prefs = getSharedPreferences(partition);
        SharedPreferences.Editor edit = prefs.edit();

        edit.clear();

        edit.commit();
    }

    @Override
    public T get(String partition, String id) {
        Gson gson = GsonUtils.getInstance();
        String encryptedId = encryptId(partition, id);

        SharedPreferences prefs = getSharedPreferences(partition);

        String value = prefs.getString(encryptedId, null);

        if (value == null) {
            return null;
        }
        else {
            return decryptValue(gson, partition, id, value);
        }
    }

    @Override
    public List<T> getAll(String partition) {
        Gson gson = GsonUtils.getInstance();

        SharedPreferences prefs = getSharedPreferences(partition);

        Map<String, ?> all = prefs.getAll();
        List<T> res = new ArrayList<>(all.size());

        for (Map.Entry<String, ?> entry : all.entrySet()) {
            // The id is decrypted first because the value's salt includes the plain id.
            String id = decryptId(partition, entry.getKey());

            res.add(decryptValue(gson, partition, id, (String) entry.getValue()));
        }

        return res;
    }

    @Override
    public Set<String> getAllKeys(String partition) {
        SharedPreferences prefs = getSharedPreferences(partition);

        Map<String, ?> all = prefs.getAll();
        Set<String> keys = all.keySet();
        Set<String> decryptedKeys = new HashSet<>();

        for (String key : keys) {
            // Each stored key is decrypted back to the id save was given.
            decryptedKeys.add(decryptId(partition, key));
        }

        return decryptedKeys;
    }

    @Override
    public void save(String partition, String id, T o) {
        Gson gson = GsonUtils.getInstance();
        String objectJson = gson.toJson(o);
        // Encrypting the same id again yields the same key, so saving replaces any earlier value
        // for that id.
        String encId = encryptId(partition, id);
        String encValue = encryptValue(partition, id, objectJson);

        SharedPreferences prefs = getSharedPreferences(partition);
        SharedPreferences.Editor edit = prefs.edit();

        edit.putString(encId, encValue);

        edit.commit();
    }

    @Override
    public void upgrade(int currentVersion) {
        // Nothing to upgrade.
    }
}

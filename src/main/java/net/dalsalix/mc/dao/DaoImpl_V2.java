/*
 * Stores objects as Gson JSON strings in Android SharedPreferences, with one preferences file per
 * partition named from the base file name and the URL-encoded partition. Every write commits
 * synchronously, and a missing id reads back as null.
 */
package net.dalsalix.mc.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dalsalix.mc.rest.GsonUtils;

public class DaoImpl_V2<T> implements Dao<T> {
    private static String CHARSET = "UTF-8";

    private final String fileName;
    private final Context context;
    private final Class<T> type;

    public DaoImpl_V2(Context context, String fileName, Class<T> type) {
        this.fileName = fileName;
        this.context = context;
        this.type = type;
    }

    private T fromJson(Gson gson, String value) {
        if (value == null) {
            return null;
        }
        else {
            return gson.fromJson(value, type);
        }
    }

    /**
     * Example: file "config" and partition "a b" give "config-a%20b".
     */
    private String getPrefsName(String partition) {
        return fileName + "-" + Uri.encode(partition);
    }

    private SharedPreferences getSharedPreferences(String partition) {
        String prefsName = getPrefsName(partition);

        return context.getSharedPreferences(
                prefsName,
                Context.MODE_PRIVATE);
    }

    @Override
    public void delete(String partition, String id) {
        SharedPreferences prefs = getSharedPreferences(partition);
        SharedPreferences.Editor edit = prefs.edit();

        edit.remove(id);

        // commit writes before returning, so the removal is on disk when the method ends.
        edit.commit();
    }

    @Override
    public void deletePartition(String partition) {
        SharedPreferences prefs = getSharedPreferences(partition);
        SharedPreferences.Editor edit = prefs.edit();

        // Removes every key in this partition's file only; other partitions live in other files.
        edit.clear();

        edit.commit();
    }

    @Override
    public T get(String partition, String id) {
        Gson gson = GsonUtils.getInstance();

        SharedPreferences prefs = getSharedPreferences(partition);

        String value = prefs.getString(id, null);

        if (value == null) {
            return null;
        }
        else {
            return fromJson(gson, value);
        }
    }

    @Override
    public List<T> getAll(String partition) {
        Gson gson = GsonUtils.getInstance();

        SharedPreferences prefs = getSharedPreferences(partition);

        Map<String, ?> all = prefs.getAll();
        List<T> res = new ArrayList<>(all.size());

        // Every value is cast to String, so the file must hold only strings written by save; map
        // order is unspecified, so the list has no defined order.
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            res.add(fromJson(gson, (String) entry.getValue()));
        }

        return res;
    }

    @Override
    public Set<String> getAllKeys(String partition) {
        SharedPreferences prefs = getSharedPreferences(partition);

        Map<String, ?> all = prefs.getAll();
        // Returned as a new set, so callers may change it without touching the preferences.
        Set<String> keys = new HashSet<>(all.keySet());

        return keys;
    }

    @Override
    public void save(String partition, String id, T o) {
        Gson gson = GsonUtils.getInstance();
        // Gson writes null as "null", which get later turns back into null.
        String objectJson = gson.toJson(o);

        SharedPreferences prefs = getSharedPreferences(partition);
        SharedPreferences.Editor edit = prefs.edit();

        edit.putString(id, objectJson);

        edit.commit();
    }

    @Override
    public void upgrade(int currentVersion) {
        // Nothing to upgrade.
    }
}

/*
 * Builds the app's storage: a plain config store plus encrypting stores for users, keys, grants,
 * push packages and auth data, each behind an LRU cache of 100 entries. The encrypting stores
 * share one password taken from the device's Android ID, so it is computed before they are built.
 * init compares the version saved in config with VERSION, runs the cumulative migration steps for
 * an older store, lets each DAO upgrade itself, and then records the current version. Data removed
 * in the version 5 step is handed to a migration listener before it is deleted.
 */
package net.dalsalix.mc.dao;

import android.content.Context;
import android.provider.Settings;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.Grant;
import net.dalsalix.mc.model.InternalUser;
import net.dalsalix.mc.model.PushPackage;
import net.dalsalix.mc.model.auth.AuthStorageData;
import net.dalsalix.mc.rest.GsonUtils;

public class AndroidDataContext implements DataContext {
    private static final int VERSION = 5;
    private static final String VERSION_KEY = "dataVersion";

    private final Context context;
    private final Dao<String> configDao;
    private final Dao<InternalUser> userDao;
    private final Dao<CryptArtifacts> keyDao;
    private final Dao<Grant> keyGrantDao;
    private final Dao<PushPackage.List> pushPackageDao;
    private final Dao<AuthStorageData> authDataDao;
    /**
     * Shared by all encrypting DAOs here, including the temporary ones built during migration, so
     * each derives the same keys for a given file name.
     */
    private final String password;
    private final List<Dao<?>> daos;

    public AndroidDataContext(Context context) {
        this.context = context;
        this.configDao = new CachingDao<>(new DaoImpl_V2<>(context, "config", String.class) , 100);
        // Must run after configDao exists and before any EncryptingDao is built, since each of
        // those requires a non-null password.
        this.password = calculatePassword(context, configDao);
        this.userDao = new CachingDao<>(new EncryptingDao<>(context, "userE", InternalUser.class, password), 100);
        this.keyDao = new CachingDao<>(new EncryptingDao<>(context, "keyE", CryptArtifacts.class, password), 100);
        this.keyGrantDao = new CachingDao<>(new EncryptingDao<>(context, "keyGrantE", Grant.class, password), 100);
        this.pushPackageDao = new CachingDao<>(new EncryptingDao<>(context, "pushPackageE", PushPackage.List.class, password), 100);
        this.authDataDao = new CachingDao<>(new EncryptingDao<>(context, "authData", AuthStorageData.class, password), 100);
        this.daos = Arrays.asList(configDao, userDao, keyDao, keyGrantDao, pushPackageDao, authDataDao);
    }

    private static String calculatePassword(Context context, Dao<String> configDao) {
        // The result depends only on the Android ID, so stores written under one ID decrypt only
        // with that same ID.
        return "pwd" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Override
    public Dao<AuthStorageData> getAuthDataDao() {
        return authDataDao;
    }

    @Override
    public Dao<CryptArtifacts> getKeyDao() {
        return keyDao;
    }

    @Override
    public Dao<Grant> getKeyGrantDao() {
        return keyGrantDao;
    }

    @Override
    public Dao<PushPackage.List> getPushPackageDao() {
        return pushPackageDao;
    }

    @Override
    public Dao<InternalUser> getUserDao() {
        return userDao;
    }

    /**
     * Run this before reading through the DAOs, since migration rewrites the files they read. A
     * missing version counts as 0, so a new install runs every step on empty stores. Example: a
     * stored "3" skips the steps for versions below 2 and 3 and runs only the version 5 step. A
     * non-numeric stored value makes parseInt throw.
     */
    public void init(DataContextMigrationListener upgradeListener) {
        String dataVersionString = configDao.get("", VERSION_KEY);
        int dataVersion = dataVersionString == null ? 0 : Integer.parseInt(dataVersionString);

        if (dataVersion < VERSION) {
            upgrade(context, dataVersion, password, upgradeListener);

            // Runs after the migration steps: each CachingDao's upgrade evicts its entries, which
            // matters because the steps also write the same files through uncached DAOs.
            for (Dao<?> dao : daos) {
                dao.upgrade(dataVersion);
            }
        }
        else if (dataVersion > VERSION) {
            throw new UnsupportedOperationException("Cannot downgrade storage.");
        }

        // Reached only when no step threw, so a failed migration keeps the old number and is
        // attempted again on the next init; on a normal start it just rewrites the same value.
        configDao.save("", VERSION_KEY, Integer.toString(VERSION));
    }

    /**
     * Each entry is saved to the target before it is deleted from the source, so a failure midway
     * leaves a copy in both stores rather than losing it. A null key set means nothing to move.
     */
    private <T> void moveEntries(Dao<T> from, Dao<T> to, String partition, Set<String> entries) {
        if (entries == null) {
            return;
        }

        for (String entry : entries) {
            T entryData = from.get(partition, entry);
            to.save(partition, entry, entryData);
            from.delete(partition, entry);
        }
    }

    private <T> void movePartition(Dao<T> from, Dao<T> to, String partition) {
        moveEntries(from, to, partition, from.getAllKeys(partition));
        from.deletePartition(partition);
    }

    private void upgrade(Context context, int dataVersion, String password, DataContextMigrationListener upgradeListener) {
        // Each user's key partition, named by mobile id, is removed before the user records,
        // because those ids are read from the records.
        if (dataVersion < 2) {
            // Delete the keys of all users, then all users.
            List<InternalUser> users = userDao.getAll("");
            for (InternalUser user : users) {
                keyDao.deletePartition(user.getMobileId());
            }
            userDao.deletePartition("");
        }

        if (dataVersion < 3) {
            // Move the unencrypted data into the encrypting DAOs.

            DaoImpl_V2<String> configDao = new DaoImpl_V2<>(context, "config", String.class);
            DaoImpl_V2<JsonObject> oldUserDao = new DaoImpl_V2<>(context, "user", JsonObject.class);
            EncryptingDao<JsonObject> newUserDao = new EncryptingDao<>(context, "userE", JsonObject.class, password);
            DaoImpl_V2<CryptArtifacts> oldKeyDao = new DaoImpl_V2<>(context, "key", CryptArtifacts.class);
            DaoImpl_V2<Grant> oldKeyGrantDao = new DaoImpl_V2<>(context, "keyGrant", Grant.class);
            DaoImpl_V2<PushPackage.List> oldPushPackageDao = new DaoImpl_V2<>(context, "pushPackage", PushPackage.List.class);

            Set<String> configKeys = new HashSet<>(configDao.getAllKeys(""));
            configKeys.remove(VERSION_KEY);

            // Users move first: the loop below reads them back through userDao, which opens the
            // same encrypted file, to find each user's key and grant partitions.
            movePartition(oldUserDao, newUserDao, "");
            movePartition(oldKeyDao, keyDao, "");
            movePartition(oldKeyGrantDao, keyGrantDao, "");
            movePartition(oldPushPackageDao, pushPackageDao, "");

            for (InternalUser user : userDao.getAll("")) {
                movePartition(oldKeyDao, keyDao, user.getMobileId());
                movePartition(oldKeyGrantDao, keyGrantDao, user.getId());
            }
        }

        if (dataVersion < 5) {
            // Users are stored again as InternalUser with new auth data; cookies, user settings,
            // old auth data and preferences are removed and handed to the listener.

            EncryptingDao<String> userSettingsDao = new EncryptingDao<>(context, "userSettingsE", String.class, password);
            EncryptingDao<String> cookieDao = new EncryptingDao<>(context, "cookieE", String.class, password);
            // Shadows the field: this reads the user file as raw JSON because the records still
            // have the old layout, while this.userDao over the same file writes the converted
            // records.
            EncryptingDao<JsonObject> userDao = new EncryptingDao<>(context, "userE", JsonObject.class, password);
            EncryptingDao<JsonObject> auth0Dao = new EncryptingDao<>(context, "auth0E", JsonObject.class, password);
            EncryptingDao<String> prefDao = new EncryptingDao<>(context, "prefsE", String.class, password);

            Map<String, Map<String, String>> allUserSettings = new HashMap<>();

            cookieDao.deletePartition("");

            // Erase cookies and user settings.
            List<JsonObject> users = userDao.getAll("");
            // A user with no settings gets no map entry, so the listener hears only about users
            // that had some; the partition is cleared either way.
            for (JsonObject user : users) {
                if (user == null) {
                    continue;
                }

                String id = user.get("id").getAsString();
                if (id == null) {
                    continue;
                }

                Map<String, String> userSettings = new HashMap<>();
                Set<String> userSettingsKeys = userSettingsDao.getAllKeys(id);

                for (String userSettingsKey : userSettingsKeys) {
                    userSettings.put(userSettingsKey, userSettingsDao.get(id, userSettingsKey));
                }

                if (!userSettings.isEmpty()) {
                    allUserSettings.put(id, userSettings);
                }

                userSettingsDao.deletePartition(id);
            }

            // Skipped when no user had settings or no listener was given; the settings are then
            // dropped with their partitions.
            if (!allUserSettings.isEmpty() && upgradeListener != null) {
                upgradeListener.onVersion5RemovingUserSettings(allUserSettings);
            }

            // Copy users to new DAO, erase.
            List<String> oldUserJsons = new ArrayList<>();
            for (JsonObject user : users) {
                if (user == null) {
                    continue;
                }

                String id = user.get("id").getAsString();
                if (id == null) {
                    continue;
                }

                // Copies the old login name into email before conversion, so InternalUser can pick
                // it up; the copy also appears in the JSON handed to the listener.
                if (user.has("ipUserName")) {
                    user.add("email", user.get("ipUserName"));
                }

                oldUserJsons.add(user.toString());

                InternalUser internalUser = GsonUtils.getInstance().fromJson(user, InternalUser.class);
                this.userDao.save("", id, internalUser);

                // Placeholder auth data that has to be refreshed.
                AuthStorageData auth = new AuthStorageData("invalid-needs-refresh");
                authDataDao.save("", id, auth);
            }

            Map<String, String> refreshTokens = new HashMap<>();
            Set<String> auth0Keys = auth0Dao.getAllKeys("");

            for (String auth0Key : auth0Keys) {
                String refreshToken = auth0Dao.get("", auth0Key).get("refresh_token").getAsString();
                refreshTokens.put(auth0Key, refreshToken);
            }

            // Unlike user settings, this notice and the preferences one are sent even when the
            // collections are empty, as long as a listener exists.
            if (upgradeListener != null) {
                upgradeListener.onVersion5RemovingAuthData(oldUserJsons, refreshTokens);
            }

            // Deleted only after the listener returns, so if it throws, the version is not saved
            // and the auth data is still there for the next attempt.
            auth0Dao.deletePartition("");

            Map<String, String> preferences = new HashMap<>();

            for (String prefKey : prefDao.getAllKeys("")) {
                String prefValue = prefDao.get("", prefKey);
                preferences.put(prefKey, prefValue);
            }

            if (upgradeListener != null) {
                upgradeListener.onVersion5RemovingPreferences(preferences);
            }

            prefDao.deletePartition("");
        }
    }
}

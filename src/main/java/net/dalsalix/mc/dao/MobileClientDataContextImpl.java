/*
 * Builds a plain config store and four encrypting stores, each behind an LRU cache of 100 entries,
 * and brings them to storage version 1 inside the constructor. Versions below 1 run an empty
 * upgrade step plus each DAO's own upgrade hook, a higher version throws, and the version is then
 * saved.
 */
package net.dalsalix.mc.dao;

import android.content.Context;
import android.provider.Settings;

import java.util.Arrays;
import java.util.List;

import net.dalsalix.mc.model.User;
import net.dalsalix.mc.model.auth.AuthData;

public class MobileClientDataContextImpl implements MobileClientDataContext {
    private static final int VERSION = 1;
    private static final String VERSION_KEY = "dataVersion";

    private final Context context;
    private final Dao<String> configDao;
    private final Dao<User> userDao;
    private final Dao<AuthData> authDao;
    private final Dao<String> userSettingsDao;
    private final Dao<String> preferencesDao;
    private final List<Dao<?>> daos;

    public MobileClientDataContextImpl(Context context) {
        // Assigned first because getDaoEncryptionKey reads it while the encrypting DAOs below are
        // built.
        this.context = context;

        // The config DAO is not encrypted.
        this.configDao = new CachingDao<>(new DaoImpl_V2<>(context, "appConfig", String.class), 100);

        this.userDao = new CachingDao<>(new EncryptingDao<>(context, "user", User.class, getDaoEncryptionKey("user")), 100);
        this.authDao = new CachingDao<>(new EncryptingDao<>(context, "appAuth", AuthData.class, getDaoEncryptionKey("auth_dao")), 100);
        this.userSettingsDao = new CachingDao<>(new EncryptingDao<>(context, "userSettingsE", String.class, getDaoEncryptionKey("user_settings")), 100);
        this.preferencesDao = new CachingDao<>(new EncryptingDao<>(context, "prefsE", String.class, "preferences"), 100);
        this.daos = Arrays.asList(configDao, userDao, authDao, userSettingsDao, preferencesDao);

        // Make sure our data store is up-to-date.
        String version = configDao.get("", VERSION_KEY);
        // A missing version counts as 0, so a new install runs the upgrade path; a non-numeric
        // value makes parseInt throw.
        int currentVersion = version == null ? 0 : Integer.parseInt(version);

        if (currentVersion < VERSION) {
            upgrade(context, currentVersion);

            // For these stores the hooks only clear the CachingDao caches.
            for (Dao<?> dao : daos) {
                dao.upgrade(currentVersion);
            }
        }
        else if (currentVersion > VERSION) {
            throw new UnsupportedOperationException("Cannot downgrade storage.");
        }

        configDao.save("", VERSION_KEY, Integer.toString(VERSION));
    }

    @Override
    public Dao<AuthData> getAuthDao() {
        return authDao;
    }

    @Override
    public Dao<String> getPreferencesDao() {
        return preferencesDao;
    }

    @Override
    public Dao<User> getUserDao() {
        return userDao;
    }

    @Override
    public Dao<String> getUserSettingsDao() {
        return userSettingsDao;
    }

    /**
     * Example: name "user" gives "user_" followed by the Android ID, so each store derives
     * different keys on the same device.
     */
    private String getDaoEncryptionKey(String daoName) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        return daoName + "_" + id;
    }

    private void upgrade(Context context, int currentVersion) {

    }
}

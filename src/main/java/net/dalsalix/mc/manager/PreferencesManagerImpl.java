/*
 * Stores each preference as a string in a Dao, addressed by partition and key, and announces every
 * write by publishing the changed key through one shared ObserverSubject. Global settings use the
 * empty-string partition; only the current owner id is stored per user, with the user id as
 * partition. Booleans are written by string concatenation and read as true only for the exact text
 * "true". Optional integers are written as an empty string when null and read back as null when
 * missing or empty.
 */
package net.dalsalix.mc.manager;

import com.zallevo.mobile.utils.Observable;

import net.dalsalix.mc.dao.Dao;
import net.dalsalix.mc.utils.Log;
import net.dalsalix.mc.utils.ObserverSubject;

/**
 * save preferences to dao
 */
public class PreferencesManagerImpl implements PreferencesManager {

    private final static String TAG = PreferencesManagerImpl.class.getSimpleName();
    /**
     * One subject serves all keys, so observers must filter on the key they receive.
     */
    private final ObserverSubject<String> observerSubject = new ObserverSubject<>();
    /**
     * preference storage; global preferences use the empty partition
     */
    private final Dao<String> preferencesDao;

    public PreferencesManagerImpl(Dao<String> preferencesDao) {
        this.preferencesDao = preferencesDao;
    }

    /**
     * save any arbitrary key/value pair into the Dao as a string (invokes an observable,
     * in case anybody cares to listen)
     *
     * @param key preference key
     * @param newValue value to store
     */
    void saveValue(String key, String newValue) {
        // Package-private. It writes any key to the global partition without the typed setters'
        // conversions, but still fires the change notification with that key.
        preferencesDao.save("", key, newValue);
        observerSubject.invoke(key);
    }


    @Override
    public Integer getBleLockCacheTime() {
        String v = preferencesDao.get("", KEY_BLE_LOCK_CACHE_DURATION);
        // Both null and "" mean unset: "" gives null and "45" gives 45. Other text, such as "4.5",
        // makes parseInt throw NumberFormatException.
        return v == null || "".equals(v) ? null : Integer.parseInt(v);
    }

    @Override
    public String getCurrentOwnerId(String userId) {
        // The partition is the user id, so each user keeps its own current owner;
        // setCurrentOwnerId writes to the same partition.
        return preferencesDao.get(userId, KEY_CURRENT_OWNER_ID);
    }

    @Override
    public String getCurrentUserId() {
        return preferencesDao.get("", KEY_CURRENT_USER_ID);
    }

    @Override
    public Integer getFirmwareReleaseLevel() {
        String v = preferencesDao.get("", KEY_FIRMWARE_RELEASE_LEVEL);
        return v == null || "".equals(v) ? null : Integer.parseInt(v);
    }

    @Override
    public Observable<String> getPreferencesChangedObservable() {
        return observerSubject.getObservable();
    }

    @Override
    public boolean getRemoteCardsEditable() {
        // The match is exact and case-sensitive, so "True" or a missing value reads as false.
        return "true".equals(preferencesDao.get("", KEY_REMOTE_CARDS_EDITABLE));
    }

    @Override
    public String getValue(String key) {
        return preferencesDao.get("", key);
    }


    @Override
    public boolean isFirmwareDowngradeSupported() {
        return "true".equals(preferencesDao.get("", KEY_FIRMWARE_DOWNGRADE_SUPPORTED));
    }

    @Override
    public boolean isTestMode() {
        return "true".equals(preferencesDao.get("", KEY_TEST_MODE));
    }

    @Override
    public void setBleLockCacheTime(Integer seconds) {
        // Null is stored as "" rather than removing the key, which is what the empty check in
        // getBleLockCacheTime expects.
        preferencesDao.save("", KEY_BLE_LOCK_CACHE_DURATION, seconds == null ? "" : seconds.toString());
        observerSubject.invoke(KEY_BLE_LOCK_CACHE_DURATION);
    }

    @Override
    public void setCurrentOwnerId(String userId, String ownerId) {
        preferencesDao.save(userId, KEY_CURRENT_OWNER_ID, ownerId);
        // The event carries only the key, not the user id, so listeners cannot tell from the event
        // which user's owner changed.
        observerSubject.invoke(KEY_CURRENT_OWNER_ID);
    }

    @Override
    public void setCurrentUserId(String userId) {
        preferencesDao.save("", KEY_CURRENT_USER_ID, userId);
        observerSubject.invoke(KEY_CURRENT_USER_ID);
    }

    @Override
    public void setFirmwareDowngradeSupported(boolean bool) {
        // "" + bool gives "true" or "false", the exact strings the getters compare against.
        preferencesDao.save("", KEY_FIRMWARE_DOWNGRADE_SUPPORTED, "" + bool);
        observerSubject.invoke(KEY_FIRMWARE_DOWNGRADE_SUPPORTED);
    }

    @Override
    public void setFirmwareReleaseLevel(Integer level) {
        preferencesDao.save("", KEY_FIRMWARE_RELEASE_LEVEL, level == null ? "" : level.toString());
        observerSubject.invoke(KEY_FIRMWARE_RELEASE_LEVEL);
    }

    @Override
    public void setRemoteCardsEditable(boolean b) {
        preferencesDao.save("", KEY_REMOTE_CARDS_EDITABLE, "" + b);
        observerSubject.invoke(KEY_REMOTE_CARDS_EDITABLE);
    }

    @Override
    public void setTestMode(boolean mode) {
        preferencesDao.save("", KEY_TEST_MODE, "" + mode);
        Log.d(TAG, "'test mode' was set to " + mode);
        observerSubject.invoke(KEY_TEST_MODE);
    }
}

package net.dalsalix.mc.manager;

import com.zallevo.mobile.utils.Observable;

/**
 * persist settings in a retrievable place.
 * Settings may include:
 * - which owner user selected,
 * - configuration preferences like FW release level etc.
 * <p>
 * preference keys being used by code can be found here as constants.
 */
public interface PreferencesManager {

    /**
     * Keys here are stored in the global partition by PreferencesManagerImpl, except
     * KEY_CURRENT_OWNER_ID, which is kept per user.
     */
    String KEY_BLE_LOCK_CACHE_DURATION = "ble_lock_cache_duration";
    /**
     * id of current owner for given user
     */
    String KEY_CURRENT_OWNER_ID = "current_owner_id";

    /**
     * id of current user
     */
    String KEY_CURRENT_USER_ID = "current_user_id";
    String KEY_FIRMWARE_DOWNGRADE_SUPPORTED = "firmware_downgrade_supported";
    String KEY_FIRMWARE_RELEASE_LEVEL = "firmware_release_level";
    String KEY_REMOTE_CARDS_EDITABLE = "remote_cards_editable";
    String KEY_TEST_MODE = "test_mode";

    /**
     * duration for which BLE locks are cached.
     *
     * @return seconds, or null if not set
     */
    Integer getBleLockCacheTime();

    /**
     * Each user has their own stored owner id.
     */
    String getCurrentOwnerId(String userId);

    String getCurrentUserId();

    /**
     * Returns null when no level is stored.
     */
    Integer getFirmwareReleaseLevel();

    /**
     * update me when our preferences manager preferences change.
     *
     * @return key of the preference that changed
     */
    Observable<String> getPreferencesChangedObservable();

    /**
     * Boolean flags read as false when nothing is stored.
     */
    boolean getRemoteCardsEditable();

    String getValue(String key);

    boolean isFirmwareDowngradeSupported();

    /**
     * are we in development mode?
     *
     * @return <code>true</code> if the app should use the testing
     * endpoints or <code>false</code> if it should use the production
     * endpoints.
     */
    boolean isTestMode();

    /**
     * null clears the duration.
     */
    void setBleLockCacheTime(Integer seconds);

    void setCurrentOwnerId(String userId, String uuid);

    void setCurrentUserId(String uuid);

    void setFirmwareDowngradeSupported(boolean bool);

    void setFirmwareReleaseLevel(Integer level);

    void setRemoteCardsEditable(boolean b);

    void setTestMode(boolean mode);
}

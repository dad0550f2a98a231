/*
 * Keeps three user settings, each stored as a JSON string in one Dao, with the user id as
 * partition and a fixed setting id as key. Each setting converts through GsonUtils using either a
 * plain Class or a generic Type, returns its default when nothing is stored, and on set publishes
 * a (new, previous) tuple to a subject kept per user. When the user manager reports a logout, the
 * user's whole partition is deleted, so all three settings return to their defaults together.
 */
package net.dalsalix.mc.manager;

import com.google.gson.reflect.TypeToken;
import com.zallevo.mobile.utils.Observable;
import com.zallevo.mobile.utils.Tuple;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dalsalix.mc.dao.Dao;
import net.dalsalix.mc.model.OwnerExtended;
import net.dalsalix.mc.rest.GsonUtils;
import net.dalsalix.mc.utils.ObserverSubject;

/**
 * Save user settings to a Dao dependent on the user...
 */
public class UserSettingsImpl implements UserSettings {

    private static final String SETTING_ID__MANAGES_LOCKS = "manages_owner_locks";
    private static final String SETTING_ID__OWNER_LIST = "owner_list";

    private static final String SETTING_ID__SIGN_IN_TIME = "sign_in_time";
    private final UserSetting<Map<String, Boolean>> manageLocksUserSetting;
    private final UserSetting<List<OwnerExtended>> ownerList;
    private final UserSetting<Date> signInTime;
    private final Dao<String> userSettingsDao;

    public UserSettingsImpl(Dao<String> userSettingsDao, MobileClientUserManager userManager) {
        this.userSettingsDao = userSettingsDao;

        // The generic Map type needs a TypeToken. When nothing is stored, get returns this same
        // HashMap instance.
        manageLocksUserSetting = new UserSettingImpl<>(userSettingsDao,
                SETTING_ID__MANAGES_LOCKS,
                new TypeToken<Map<String, Boolean>>() {
                }.getType(),
                new HashMap<>());
        // The default is null, so callers must handle null for a user who has no stored owner
        // list.
        ownerList = new UserSettingImpl<>(userSettingsDao,
                SETTING_ID__OWNER_LIST,
                new TypeToken<List<OwnerExtended>>() {
                }.getType(),
                null);

        // Date has no type parameters, so the Class constructor is used and type stays null.
        signInTime = new UserSettingImpl<>(userSettingsDao,
                SETTING_ID__SIGN_IN_TIME,
                Date.class,
                null);

        // clear user settings when logged out
        userManager.getUserLoggedOutObservable().addObserver(user -> {
            // Only the partition is deleted. The per-user subjects are kept and are not notified,
            // so observers see no event for the cleared values.
            clearSettings(user.getId());
        });

    }

    @Override
    public void clearSettings(String userId) {
        userSettingsDao.deletePartition(userId);
    }

    @Override
    public UserSetting<Map<String, Boolean>> getManagesLocksSetting() {
        return manageLocksUserSetting;
    }

    @Override
    public UserSetting<List<OwnerExtended>> getOwnerList() {
        return ownerList;
    }

    @Override
    public UserSetting<Date> getSignInTime() {
        return signInTime;
    }

    /**
     * A single user setting, stored as JSON per user.
     *
     * @param <TVal> type of the setting value
     */
    private static class UserSettingImpl<TVal> implements UserSetting<TVal> {

        private final Dao<String> userSettingsDao;
        private final String settingsId;
        private final Class<TVal> clazz;
        private final Type type;
        private final TVal defaultValue;
        /**
         * Subjects are created on demand, one per user id, and are never removed, so they survive
         * clearSettings.
         */
        private final Map<String, ObserverSubject<Tuple<TVal, TVal>>> observerSubjectMap = new HashMap<>();

        private UserSettingImpl(Dao<String> userSettingsDao, String settingsId, Class<TVal> typeClass, TVal defaultValue) {
            this.userSettingsDao = userSettingsDao;
            this.settingsId = settingsId;
            this.clazz = typeClass;
            // Exactly one of clazz and type is set; get uses type == null to pick the Class
            // overload.
            this.type = null;
            this.defaultValue = defaultValue;
        }

        private UserSettingImpl(Dao<String> userSettingsDao, String settingsId, Type type, TVal defaultValue) {
            this.userSettingsDao = userSettingsDao;
            this.settingsId = settingsId;
            this.clazz = null;
            this.type = type;
            this.defaultValue = defaultValue;
        }

        private ObserverSubject<Tuple<TVal, TVal>> getObserverSubject(String userId) {
            // The subject is created on first request, so observers registered before any set
            // still receive later changes.
            if (!observerSubjectMap.containsKey(userId)) {
                observerSubjectMap.put(userId, new ObserverSubject<>());
            }

            return observerSubjectMap.get(userId);
        }

        @Override
        public TVal get(String userId) {
            String value = userSettingsDao.get(userId, settingsId);
            // Only a missing entry yields the default; any stored string is passed to GsonUtils.
            if (value == null) {
                return defaultValue;
            }

            if (type == null) {
                return GsonUtils.fromJson(value, clazz);
            }

            return GsonUtils.fromJson(value, type);
        }

        @Override
        public Observable<Tuple<TVal, TVal>> getObservable(String userId) {
            return getObserverSubject(userId).getObservable();
        }

        @Override
        public Tuple<Type, Class<TVal>> getSettingClassType() {
            // One side of the tuple is null, which tells callers whether the setting was built
            // from a Class or from a Type.
            return new Tuple<>(type, clazz);
        }

        @Override
        public void set(String userId, TVal value) {
            // The previous value is read before saving, so it is the default when nothing was
            // stored. For example, the first sign-in time set reports (newDate, null).
            TVal prevValue = get(userId);
            // get reverses this serialization using the same Type or Class.
            String data = GsonUtils.toJson(value);
            userSettingsDao.save(userId, settingsId, data);
            // Only this user's observers are notified, after the save.
            getObserverSubject(userId).invoke(new Tuple<>(value, prevValue));
        }
    }
}

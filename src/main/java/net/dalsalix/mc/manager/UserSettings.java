/*
 * Declares per-user settings. Each UserSetting reads and writes a typed value for a user id and
 * publishes its changes, and clearSettings drops all of one user's settings at once.
 */
package net.dalsalix.mc.manager;

import com.zallevo.mobile.utils.Observable;
import com.zallevo.mobile.utils.Tuple;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.dalsalix.mc.model.OwnerExtended;

/**
 * For more info see {@link UserSettingsImpl}
 */
public interface UserSettings {

    void clearSettings(String userId);

    UserSetting<Map<String, Boolean>> getManagesLocksSetting();

    UserSetting<List<OwnerExtended>> getOwnerList();

    UserSetting<Date> getSignInTime();

    interface UserSetting<TVal> {

        TVal get(String userId);

        /**
         * Each tuple holds the new value first and the previous value second, as
         * UserSettingsImpl.set produces it.
         */
        Observable<Tuple<TVal, TVal>> getObservable(String userId);

        Tuple<Type, Class<TVal>> getSettingClassType();

        void set(String userId, TVal value);
    }
}

/*
 * Gives access to the cached DAOs for preferences, users, auth data and user settings.
 */
package net.dalsalix.mc.dao;

import net.dalsalix.mc.model.User;
import net.dalsalix.mc.model.auth.AuthData;

public interface MobileClientDataContext {

    Dao<String> getPreferencesDao();

    Dao<User> getUserDao();

    Dao<AuthData> getAuthDao();

    Dao<String> getUserSettingsDao();
}

/*
 * Callbacks that receive data the version 5 storage migration removes: old user JSON with refresh
 * tokens, preferences, and per-user settings.
 */
package net.dalsalix.mc.dao;

import java.util.List;
import java.util.Map;

public interface DataContextMigrationListener {

    void onVersion5RemovingAuthData(List<String> oldUserJsons, Map<String, String> refreshTokens);
    void onVersion5RemovingPreferences(Map<String, String> preferences);
    void onVersion5RemovingUserSettings(Map<String, Map<String, String>> allUserSettings);
}

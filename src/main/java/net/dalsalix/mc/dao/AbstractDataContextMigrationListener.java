/*
 * Implements every migration callback as an empty method, so a subclass overrides only the notices
 * it needs and ignores the rest of the removed data.
 */
package net.dalsalix.mc.dao;

import java.util.List;
import java.util.Map;

public class AbstractDataContextMigrationListener
        implements DataContextMigrationListener {

    @Override
    public void onVersion5RemovingAuthData(List<String> userJsons, Map<String, String> refreshTokens) {
    }

    @Override
    public void onVersion5RemovingPreferences(Map<String, String> preferences) {
    }

    @Override
    public void onVersion5RemovingUserSettings(Map<String, Map<String, String>> userSettings) {
    }
}

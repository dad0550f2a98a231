/*
 * Fans each migration callback out to a list of listeners, in list order, passing every one the
 * same collection objects.
 */
package net.dalsalix.mc.dao;

import java.util.List;
import java.util.Map;

public class DataContextMigrationListenerCollection implements DataContextMigrationListener {

    /**
     * Held as given, not copied; an exception from one listener stops the loop, so later listeners
     * in the list are not called.
     */
    private final List<DataContextMigrationListener> listeners;

    public DataContextMigrationListenerCollection(List<DataContextMigrationListener> listeners) {
        this.listeners = listeners;
    }

    @Override
    public void onVersion5RemovingAuthData(List<String> oldUserJsons, Map<String, String> refreshTokens) {
        for (DataContextMigrationListener listener : listeners) {
            // All listeners share one list and map, so a change made by one is seen by the next.
            listener.onVersion5RemovingAuthData(oldUserJsons, refreshTokens);
        }
    }

    @Override
    public void onVersion5RemovingPreferences(Map<String, String> preferences) {
        for (DataContextMigrationListener listener : listeners) {
            listener.onVersion5RemovingPreferences(preferences);
        }
    }

    @Override
    public void onVersion5RemovingUserSettings(Map<String, Map<String, String>> allUserSettings) {
        for (DataContextMigrationListener listener : listeners) {
            listener.onVersion5RemovingUserSettings(allUserSettings);
        }
    }
}

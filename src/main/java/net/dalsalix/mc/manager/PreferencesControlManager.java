package net.dalsalix.mc.manager;

import com.zallevo.mobile.utils.Observable;

import net.dalsalix.mc.model.PreferencesControlConfig;
import net.dalsalix.mc.model.PreferencesControlConfig.PreferenceItem;

/**
 * Configure certain application preferences with UI toggles.
 *
 */
public interface PreferencesControlManager {

    /**
     * Add a config item
     *
     * @param configItem the item to add
     */
    void addConfigItem(PreferenceItem configItem);

    /**
     * Execute an action (attached to an {@link net.dalsalix.mc.model.PreferencesControlConfig.PreferenceItem})
     *
     * @param controlId id of the action item
     */
    void executeAction(String controlId);

    /**
     * update me when our preferences manager preferences change.
     *
     * @return key of the preference that changed
     */
    Observable<String> getPreferencesChangedObservable();

    /**
     * get the preferences configuration
     *
     * @return PreferencesControlConfig
     */
    PreferencesControlConfig getPreferencesConfig();

    /**
     * get preferences stored on this item
     *
     * @param controlId id of the item
     * @return the parsed value, or null if none is stored
     */
    Object getValue(String controlId);

    /**
     * save preferences
     *
     * @param controlId id of the item
     * @param value that is stored as a string
     */
    void setValue(String controlId, Object value);
}

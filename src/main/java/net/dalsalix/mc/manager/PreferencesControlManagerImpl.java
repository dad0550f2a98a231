/*
 * Exposes typed preference items, kept in registration order, on top of the string-based
 * PreferencesManagerImpl. Values are written as strings through saveValue, which also fires the
 * change observable, and are read back by parsing them according to the item's type. A non-action
 * item may carry a callback that runs on registration with the stored value and again on every
 * setValue. Action items run only through executeAction. Items must be registered with
 * addConfigItem, usually through initializeDefaultConfigItems, before getValue, setValue or
 * executeAction, because those methods reject unknown ids.
 */
package net.dalsalix.mc.manager;

import com.zallevo.mobile.utils.Observable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import net.dalsalix.mc.auth.LogonStoreAdapter;
import net.dalsalix.mc.model.PreferencesControlConfig;
import net.dalsalix.mc.model.PreferencesControlConfig.PreferenceItem;
import net.dalsalix.mc.model.PreferencesControlConfig.PreferenceItemType;
import net.dalsalix.mc.utils.Log;

/**
 * implementation of {@link PreferencesControlManager}
 *
 */
public class PreferencesControlManagerImpl implements PreferencesControlManager {

    private static final String TAG = PreferencesControlManagerImpl.class.getSimpleName();
    private final PreferencesManagerImpl preferencesManager;
    private final LogonStoreAdapter logonStoreAdapter;
    /**
     * LinkedHashMap keeps registration order for getPreferencesConfig. Adding a duplicate id
     * replaces the item but keeps its original position.
     */
    private final Map<String, PreferenceItem> itemsById = new LinkedHashMap<>();

    public PreferencesControlManagerImpl(PreferencesManagerImpl preferencesManager, LogonStoreAdapter logonStoreAdapter) {
        this.preferencesManager = preferencesManager;
        this.logonStoreAdapter = logonStoreAdapter;
    }

    /**
     * parse the string that we store to preferences into a value of the given item type
     *
     * @param stringValue stored value
     * @param type type of the item
     * @return the parsed value, or null if none is stored
     */
    private static Object parseValue(String stringValue, PreferenceItemType type) {
        // When nothing is stored, the result is null rather than a type default, so callers can
        // tell "unset" apart from false or 0.
        if (stringValue == null)
            return null;
        switch (type) {
            case Boolean:
                // parseBoolean returns true only for "true" in any letter case, so "yes" becomes
                // false.
                return Boolean.parseBoolean(stringValue);
            case Integer:
                // parseInt throws NumberFormatException on non-numeric text such as "12s".
                return Integer.parseInt(stringValue);
            case String:
                return stringValue;
            default:
                // An Action item reaches this branch only when a value is stored under its id;
                // with nothing stored, the null check above returns first.
                throw new IllegalArgumentException("Unknown value type " + type);
        }
    }

    /**
     * reset all non-action preferences by clearing their stored values
     */
    private void resetToDefaults() {
        // Each item is cleared through setValue, so its callback is invoked with null and one
        // change event fires per key.
        for (PreferenceItem item : itemsById.values()) {
            if (item.getType() == PreferenceItemType.Action)
                continue;
            setValue(item.getId(), null);
        }
    }

    @Override
    public void addConfigItem(PreferenceItem configItem) {
        // put replaces any earlier item that has the same id.
        itemsById.put(configItem.getId(), configItem);

        // initialize persisted settings by calling their action with their current value
        if (configItem.getType() == PreferenceItemType.Action)
            return;
        // The callback runs at once with the persisted, parsed value (null if none), so its
        // effects apply at registration time without waiting for a setValue.
        if (configItem.getAction() != null)
            configItem.getAction().invoke(getValue(configItem.getId()));
    }

    @Override
    public void executeAction(String controlId) {
        Log.i(TAG, "executing action " + controlId);
        PreferenceItem configItem = itemsById.get(controlId);
        if (configItem == null)
            throw new IllegalArgumentException("unknown action " + controlId);
        if (configItem.getType() != PreferenceItemType.Action)
            throw new IllegalArgumentException("not an action: " + controlId);
        // Actions take no input, so null is passed.
        configItem.getAction().invoke(null);

    }

    @Override
    public Observable<String> getPreferencesChangedObservable() {
        // Observers get keys from this class's setValue and from the typed setters of
        // PreferencesManagerImpl, because both go through the same subject.
        return preferencesManager.getPreferencesChangedObservable();
    }

    @Override
    public PreferencesControlConfig getPreferencesConfig() {
        // A new list is built on each call, so changing the returned list does not change the
        // registered items.
        return new PreferencesControlConfig(new ArrayList<>(itemsById.values()));
    }

    @Override
    public Object getValue(String controlId) {
        // An unknown id throws instead of returning null. A null result therefore means the item
        // is registered but has no stored value.
        PreferenceItem configItem = itemsById.get(controlId);
        if (configItem == null)
            throw new IllegalArgumentException("Cannot find item with id " + controlId);

        // parse our persisted setting into a strongly typed value
        Object value = parseValue(preferencesManager.getValue(configItem.getId()), configItem.getType());

        // Logs the value with its runtime class name, for example "[Integer]". The brackets are
        // left empty for null.
        Log.i(TAG, "preference control value get (" + controlId + "): " + value + " [" + (value == null ? "" : value.getClass().getSimpleName()) + "]");
        return value;
    }

    /**
     * initialize our list of available preferences.
     */
    public void initializeDefaultConfigItems() {
        // firmware specific
        addConfigItem(new PreferenceItem(PreferencesManager.KEY_FIRMWARE_RELEASE_LEVEL, "FW release level", PreferenceItemType.Integer));
        addConfigItem(new PreferenceItem(PreferencesManager.KEY_FIRMWARE_DOWNGRADE_SUPPORTED, "Offer FW downgrade", PreferenceItemType.Boolean));

        // mobile client test mode etc.
        addConfigItem(new PreferenceItem(PreferencesManager.KEY_TEST_MODE, "Test Endpoint", PreferenceItemType.Boolean));
        // For an Integer item, setValue(30) stores "30" and getValue parses it back to Integer 30.
        addConfigItem(new PreferenceItem(PreferencesManager.KEY_BLE_LOCK_CACHE_DURATION, "BLE lock cache duration [s]", PreferenceItemType.Integer));
        addConfigItem(new PreferenceItem(PreferencesManager.KEY_REMOTE_CARDS_EDITABLE, "Remote cards editable", PreferenceItemType.Boolean));

        // misc actions
        addConfigItem(new PreferenceItem("action/clear_bearer_token", "Clear Bearer Tokens", PreferenceItemType.Action,
                param -> {
                    // The parameter is ignored; the action only clears the bearer tokens held by
                    // the logon store adapter.
                    logonStoreAdapter.clearBearerTokens();
                }));
        addConfigItem(new PreferenceItem("action/reset", "Reset to defaults", PreferenceItemType.Action,
                param -> {
                    // resetToDefaults skips Action items, so this entry never invokes itself.
                    resetToDefaults();
                }));
    }

    @Override
    public void setValue(String controlId, Object newValue) {
        PreferenceItem configItem = itemsById.get(controlId);
        if (configItem == null)
            throw new IllegalArgumentException();

        Log.i(TAG, "preference control value set (" + controlId + "): " + newValue + " [" + (newValue == null ? "" : newValue.getClass().getSimpleName()) + "]");
        // The value is stored as its toString, for example Boolean true becomes "true" and Integer
        // 5 becomes "5", which parseValue reverses. A null value is passed on as null.
        preferencesManager.saveValue(controlId, newValue == null ? null : newValue.toString());
        // The callback receives the original typed object, not the stored string. It runs after
        // the save and after the change event.
        if (configItem.getAction() != null)
            configItem.getAction().invoke(newValue);
    }


}

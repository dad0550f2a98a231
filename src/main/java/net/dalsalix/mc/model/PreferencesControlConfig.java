/*
 * Describes a list of preference entries, each with an id, a display name, a value type and an
 * optional Action1 callback.
 */
package net.dalsalix.mc.model;

import com.zallevo.mobile.utils.Action1;

import java.util.List;

public class PreferencesControlConfig {

    public static enum PreferenceItemType {
        Action,
        Boolean,
        Integer,
        String
    }

    public static class PreferenceItem {
        private final String id;
        private final String name;
        private final PreferenceItemType type;
        private final Action1<Object, RuntimeException> action;

        /**
         * Items built this way have a null action, so callers must check getAction before invoking
         * it.
         */
        public PreferenceItem(String id, String name, PreferenceItemType type)
        {
            this.id = id;
            this.name = name;
            this.type = type;

            this.action = null;
        }

        public PreferenceItem(String id, String name, PreferenceItemType type, Action1<Object, RuntimeException> action)
        {
            this.id = id;
            this.name = name;
            this.type = type;

            this.action = action;
        }

        public Action1<Object, RuntimeException> getAction()
        {
            return action;
        }

        public String getId()
        {
            return id;
        }

        public String getName()
        {
            return name;
        }

        public PreferenceItemType getType()
        {
            return type;
        }
    }

    /**
     * The list passed in is kept and returned as is, not copied, so later changes by the caller
     * show through getItems.
     */
    private final List<PreferenceItem> items;

    public PreferencesControlConfig(List<PreferenceItem> items) {
        this.items = items;
    }

    public List<PreferenceItem> getItems() {
        return items;
    }
}

package net.dalsalix.mc.model;

import java.util.HashMap;
import java.util.Map;

/** An analytics event or timing: category, action, label, value and numbered custom dimensions. */
public class AnalyticsEvent {

    private String category;
    private String action;
    private String label;
    private Long value;
    private final Map<Integer, String> customDimensions = new HashMap<>();

    public AnalyticsEvent setCategory(String category) {
        this.category = category;
        return this;
    }

    public AnalyticsEvent setAction(String action) {
        this.action = action;
        return this;
    }

    public AnalyticsEvent setLabel(String label) {
        this.label = label;
        return this;
    }

    public AnalyticsEvent setValue(long value) {
        this.value = value;
        return this;
    }

    public AnalyticsEvent setCustomDimension(int index, String value) {
        customDimensions.put(index, value);
        return this;
    }
}

/*
 * Builds a broadcast message from an action string and an ordered list of typed key/value extras,
 * which EventBroadcaster.sendMessage later copies into an Android Intent. Each add method appends
 * one entry and returns this, so calls can be chained.
 */
package com.dalvora.sweblelocksystem.dkeysdk.database;

import java.util.ArrayList;
import java.util.List;

/**
 * BROADCAST INTENT
 *
 * broadcast messages with an action and extra data
 */

public class BroadcastIntent {

    private String action; // action to perform
    private List<ExtraValue> extras; // data to send

    public BroadcastIntent(String action) {
        this.action = action;
        this.extras = new ArrayList<ExtraValue>();
    }

    /**
     * Duplicate keys are not merged and both entries stay in the list. When copied into an Intent,
     * the later putExtra replaces the earlier one.
     */
    public BroadcastIntent addString(String key, String value) {
        this.extras.add(new ExtraValue(key, value));
        return this;
    }

    public BroadcastIntent addLong(String key, long value) {
        this.extras.add(new ExtraValue(key, value));
        return this;
    }

    public BroadcastIntent addInt(String key, int value) {
        this.extras.add(new ExtraValue(key, value));
        return this;
    }

    /**
     * Returns the live list, so changes made by the caller change this message.
     */
    public List<ExtraValue> getExtras() {
        return extras;
    }

    public String getAction() {
        return action;
    }
}

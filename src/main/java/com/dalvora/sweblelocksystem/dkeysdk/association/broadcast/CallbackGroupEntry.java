/*
 * Pairs a ResultCallback with the CallbackGroup list it listens to; CallbackRegistry calls matches
 * with each incoming result's name to decide whether this callback fires.
 */
package com.dalvora.sweblelocksystem.dkeysdk.association.broadcast;

import java.util.List;

public class CallbackGroupEntry {

    private ResultCallback callback;
    private List<CallbackGroup> entries;

    public List<CallbackGroup> getEntries() {
        return entries;
    }

    public ResultCallback getCallback() {
        return callback;
    }

    public void setEntries(List<CallbackGroup> entries) {
        this.entries = entries;
    }

    public void setCallback(ResultCallback callback) {
        this.callback = callback;
    }

    /**
     * Linear scan by name; entries has no default list, so setEntries must run first, and each
     * group needs a non-null name.
     */
    public boolean matches(String name) {
        for (CallbackGroup group : entries) {
            if (group.getName().equals(name)) {
                return true;
            }
        }

        return false;
    }

    public void clear(String name) {

    }
}

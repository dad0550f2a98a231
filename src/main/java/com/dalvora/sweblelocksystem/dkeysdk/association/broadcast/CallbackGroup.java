/*
 * Named group holding a list of ResultValue items; CallbackRegistry deduplicates these groups by
 * name before registering them with the local broadcast store.
 */
package com.dalvora.sweblelocksystem.dkeysdk.association.broadcast;

import java.util.ArrayList;
import java.util.List;

public class CallbackGroup {

    private String name;
    private List<ResultValue> entries = new ArrayList<>();

    public String getName() {
        return name;
    }

    public List<ResultValue> getEntries() {
        return entries;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEntries(List<ResultValue> entries) {
        this.entries = entries;
    }


}

/*
 * Process-wide registry that collects CallbackGroupEntry objects, merges their groups into one
 * name-unique list for the LocalBroadcastReceiver store, and routes each result the store delivers
 * to every entry listening for that result's name. Only entries registered before dispatchAll have
 * their group names included in that registration, though dispatch checks the live entry list.
 */
package com.dalvora.sweblelocksystem.dkeysdk.association.broadcast;

import com.dalvora.sweblelocksystem.dkeysdk.storage.LocalBroadcastReceiver;

import java.util.ArrayList;
import java.util.List;

public class CallbackRegistry {


    private static CallbackRegistry instance = null;

    private LocalBroadcastReceiver store;

    private List<CallbackGroupEntry> groups = new ArrayList<>();

    public void register(CallbackGroupEntry group) {
        groups.add(group);
    }

    /**
     * Each result goes to every entry whose groups include its name, so an entry registered twice
     * is called twice; with entries A{x,y} and B{y}, a result named y reaches both.
     */
    private ResultListener dispatcher = new ResultListener() {
        @Override
        public void onResult(ResultData result) {
            for (CallbackGroupEntry entry : groups) {
                if (entry.matches(result.getName())) {
                    entry.getCallback().onResult(result);
                }
            }
        }
    };

    private CallbackRegistry() {
        store = LocalBroadcastReceiver.getInstance();
    }

    public static CallbackRegistry getInstance() {
        if (instance == null) {
            instance = new CallbackRegistry();
        }

        return instance;
    }

    public void dispatchAll() {
        // The first group seen for a name wins; with A{x,y} and B{y} the store receives [x, y],
        // with y taken from A.
        List<CallbackGroup> registerGroups = new ArrayList<>();
        for (CallbackGroupEntry entry : groups) {
            List<CallbackGroup> groups = entry.getEntries();
            for (CallbackGroup newGroup : groups) {
                boolean exists = false;
                for (CallbackGroup existGroup : registerGroups) {
                    if (existGroup.getName().equals(newGroup.getName())) {
                        exists = true;
                        break;
                    }
                }

                if (!exists) {
                    registerGroups.add(newGroup);
                }

            }
        }
        store.register(registerGroups, dispatcher);
    }

}

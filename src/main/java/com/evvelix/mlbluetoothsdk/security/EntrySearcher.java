package com.evvelix.mlbluetoothsdk.security;

/** Base of the code utilities: finds an entry's position in their symbol tables. */
public class EntrySearcher {
    /** The index of entry in entries, or -1 when it is not there. */
    protected static int findEntry(String[] entries, String entry) {
        for (int i = 0; i < entries.length; i++) {
            if (entries[i].equals(entry)) {
                return i;
            }
        }
        return -1;
    }
}

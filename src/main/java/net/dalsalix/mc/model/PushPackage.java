package net.dalsalix.mc.model;

import java.util.ArrayList;
import java.util.Collection;

/** A record the server wants passed on to a lock. */
public class PushPackage {

    /** The push packages stored for one device. */
    public static class List extends ArrayList<PushPackage> {

        public List() {
        }

        public List(Collection<PushPackage> pushPackages) {
            super(pushPackages);
        }
    }

    private byte[] record;

    public byte[] getRecord() {
        return record;
    }
}

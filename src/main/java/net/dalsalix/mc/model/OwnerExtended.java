package net.dalsalix.mc.model;

/** An owner account as a user's settings list it. */
public class OwnerExtended extends Owner {

    public OwnerExtended(String id, String name) {
        super(id, name);
    }
}

package net.dalsalix.mc.model;

/** A user as the mobile client keeps it. */
public class User {

    private String id;

    public String getId() {
        return id;
    }
}

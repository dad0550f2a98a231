package net.dalsalix.mc.model;

import java.io.Serializable;

/** An owner account of locks; the server gives it its id. */
public class Owner implements Serializable {

    private String id;
    private String name;

    public Owner(String id, String name) {
        this.id = id;
        this.name = name;
    }
}

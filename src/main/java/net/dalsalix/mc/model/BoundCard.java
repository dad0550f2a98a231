package net.dalsalix.mc.model;

/** A card bound to an owner account, as the server keeps it. */
public class BoundCard {

    private String id;
    private String ownerAccountId;
    private String label;
    private String title;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOwnerAccountId() {
        return ownerAccountId;
    }

    public String getLabel() {
        return label;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}

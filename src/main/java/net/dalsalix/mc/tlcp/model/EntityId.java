package net.dalsalix.mc.tlcp.model;

/** An id that may be nested inside its parent's id. */
public class EntityId {

    private final EntityId parentId;
    private final byte[] ownId;

    public EntityId(EntityId parentId, byte[] ownId) {
        this.parentId = parentId;
        this.ownId = ownId;
    }

    public EntityId getParentId() {
        return parentId;
    }

    public byte[] getOwnId() {
        return ownId;
    }
}

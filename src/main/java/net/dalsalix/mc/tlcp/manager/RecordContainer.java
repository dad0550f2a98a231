package net.dalsalix.mc.tlcp.manager;

import net.dalsalix.mc.tlcp.model.Entity;

/** One decoded record as TapkeyMessageManager hands it to its visitor. */
public class RecordContainer {

    private final Entity payload;

    public RecordContainer(Entity payload) {
        this.payload = payload;
    }

    public Entity getPayload() {
        return payload;
    }
}

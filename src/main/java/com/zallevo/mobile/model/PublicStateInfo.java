package com.zallevo.mobile.model;

import net.dalsalix.mc.model.ServerClockTime;
import net.dalsalix.mc.tlcp.model.PublicState;

/** A lock's public state and the (server) time it was queried at. */
public class PublicStateInfo {

    private final PublicState publicState;
    private final ServerClockTime queriedAt;

    public PublicStateInfo(PublicState publicState, ServerClockTime queriedAt) {
        this.publicState = publicState;
        this.queriedAt = queriedAt;
    }

    public PublicState getPublicState() {
        return publicState;
    }

    public ServerClockTime getQueriedAt() {
        return queriedAt;
    }
}

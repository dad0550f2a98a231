package net.dalsalix.mc.tlcp.manager;

import net.dalsalix.mc.model.ServerClockTime;
import net.dalsalix.mc.tlcp.model.Nonce;
import net.dalsalix.mc.tlcp.model.PublicState;

/**
 * The state of a TLCP session with a lock: when it began (server clock), the lock's latest public
 * state, the session nonce, and whether push records are still waiting.
 */
public class Session {

    private ServerClockTime initiatedTime;
    private PublicState publicState;
    private final boolean biDirectional;
    private Nonce sessionNonce;
    private boolean hasMoreCompletedPushRecords;

    public Session(ServerClockTime initiatedTime, PublicState publicState, boolean biDirectional, Nonce sessionNonce,
                   boolean hasMoreCompletedPushRecords) {
        this.initiatedTime = initiatedTime;
        this.publicState = publicState;
        this.biDirectional = biDirectional;
        this.sessionNonce = sessionNonce;
        this.hasMoreCompletedPushRecords = hasMoreCompletedPushRecords;
    }

    public ServerClockTime getInitiatedTime() {
        return initiatedTime;
    }

    public void setInitiatedTime(ServerClockTime initiatedTime) {
        this.initiatedTime = initiatedTime;
    }

    public PublicState getPublicState() {
        return publicState;
    }

    public void setPublicState(PublicState publicState) {
        this.publicState = publicState;
    }

    public boolean isBiDirectional() {
        return biDirectional;
    }

    public Nonce getSessionNonce() {
        return sessionNonce;
    }

    public void setSessionNonce(Nonce sessionNonce) {
        this.sessionNonce = sessionNonce;
    }

    public boolean isHasMoreCompletedPushRecords() {
        return hasMoreCompletedPushRecords;
    }

    public void setHasMoreCompletedPushRecords(boolean hasMoreCompletedPushRecords) {
        this.hasMoreCompletedPushRecords = hasMoreCompletedPushRecords;
    }
}

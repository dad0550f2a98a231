package net.dalsalix.mc.manager;

import com.zallevo.mobile.concurrent.Promise;

import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.InternalUser;

/** A user's (null: the device's) key for a lock, still to come. */
public class UserCryptArtifacts {

    /** The key, and whether it is nothing new (the stored one another provider already tried). */
    public static class CryptArtifactsResult {

        private final CryptArtifacts cryptArtifacts;
        private final boolean nothingNew;

        public CryptArtifactsResult(CryptArtifacts cryptArtifacts, boolean nothingNew) {
            this.cryptArtifacts = cryptArtifacts;
            this.nothingNew = nothingNew;
        }

        public CryptArtifacts getCryptArtifacts() {
            return cryptArtifacts;
        }

        public boolean isNothingNew() {
            return nothingNew;
        }
    }

    private final InternalUser user;
    private final Promise<CryptArtifactsResult> cryptArtifactsPromise;

    public UserCryptArtifacts(InternalUser user, Promise<CryptArtifactsResult> cryptArtifactsPromise) {
        this.user = user;
        this.cryptArtifactsPromise = cryptArtifactsPromise;
    }

    public InternalUser getUser() {
        return user;
    }

    public Promise<CryptArtifactsResult> getCryptArtifactsPromise() {
        return cryptArtifactsPromise;
    }
}

package net.dalsalix.mc.tlcp.model.card;

import java.util.List;

/** A card's master file: the crypt artifacts it holds, per lock. */
public class MasterFile {

    private final List<LockCryptArtifacts> cryptArtifacts;

    public MasterFile(List<LockCryptArtifacts> cryptArtifacts) {
        this.cryptArtifacts = cryptArtifacts;
    }

    public List<LockCryptArtifacts> getCryptArtifacts() {
        return cryptArtifacts;
    }
}

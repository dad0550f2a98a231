package net.dalsalix.mc.tlcp.model.card;

import java.util.List;

/** The crypt artifacts a card holds for one lock (a null lock id: for every lock). */
public class LockCryptArtifacts {

    private final byte[] lockId;
    private final List<byte[]> cryptArtifacts;

    public LockCryptArtifacts(byte[] lockId, List<byte[]> cryptArtifacts) {
        this.lockId = lockId;
        this.cryptArtifacts = cryptArtifacts;
    }

    public byte[] getLockId() {
        return lockId;
    }

    public List<byte[]> getCryptArtifacts() {
        return cryptArtifacts;
    }
}

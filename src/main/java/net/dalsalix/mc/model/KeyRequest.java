package net.dalsalix.mc.model;

/** Asks the server for a key to a lock, naming the revocation list known and the key it replaces. */
public class KeyRequest {

    public static class ReplacementInfo {

        private final String id;

        public ReplacementInfo(String id) {
            this.id = id;
        }
    }

    private final String lockId;
    private final Long confirmedRclSerialNo;
    private final ReplacementInfo replacementInfo;

    public KeyRequest(String lockId, Long confirmedRclSerialNo, ReplacementInfo replacementInfo) {
        this.lockId = lockId;
        this.confirmedRclSerialNo = confirmedRclSerialNo;
        this.replacementInfo = replacementInfo;
    }
}

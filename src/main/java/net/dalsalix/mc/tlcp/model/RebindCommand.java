package net.dalsalix.mc.tlcp.model;

public class RebindCommand extends Command {

    /** The two blobs of the lock's binding answer, in wire order. */
    public static class ResponseData {
        private final byte[] first;
        private final byte[] second;

        public ResponseData(byte[] first, byte[] second) {
            this.first = first;
            this.second = second;
        }
    }

    public RebindCommand(byte[] callerData) {
        super(null, callerData);
    }
}

package net.dalsalix.mc.tlcp.model;

public class GetPushRecordsCommand extends Command {

    public static class ResponseData {
        private final boolean hasMoreCompletedFrames;
        private final byte[] record;

        public ResponseData(boolean hasMoreCompletedFrames, byte[] record) {
            this.hasMoreCompletedFrames = hasMoreCompletedFrames;
            this.record = record;
        }

        public boolean isHasMoreCompletedFrames() {
            return hasMoreCompletedFrames;
        }

        public byte[] getRecord() {
            return record;
        }
    }

    public GetPushRecordsCommand(byte[] callerData) {
        super(null, callerData);
    }
}

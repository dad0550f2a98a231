/*
 * Holds a trigger-lock command: custom data passed to Command with false as the first argument,
 * plus an optional duration in seconds, and a nested holder for custom data returned with the
 * response.
 */
package net.dalsalix.mc.tlcp.model;

public class TriggerLockCommand extends Command  {

    public static class ResponseData {
        private final byte[] customData;

        public ResponseData(byte[] customData) {
            this.customData = customData;
        }

        public byte[] getCustomData() {
            return customData;
        }
    }

    /**
     * Boxed, so a null duration is allowed.
     */
    private final Integer durationSec;

    public TriggerLockCommand(byte[] customData, Integer durationSec) {
        super(false, customData);
        this.durationSec = durationSec;
    }

    public Integer getDurationSec() {
        return durationSec;
    }
}

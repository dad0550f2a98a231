package net.dalsalix.mc.model;

import java.util.Date;

/** One logged NFC exchange: what was sent or received, how long it took, and how it ended. */
public class NdefEvent {

    private final int sequence;
    private final Date startTime;
    private final double startTimeMs;
    private final float durationMs;
    private final boolean success;
    private final byte[] outbound;
    private final byte[] inbound;
    private final byte[] message;
    private final String command;
    private final String error;
    private final String comment;

    public NdefEvent(int sequence, Date startTime, double startTimeMs, float durationMs, boolean success,
                     byte[] outbound, byte[] inbound, byte[] message, String command, String error, String comment) {
        this.sequence = sequence;
        this.startTime = startTime;
        this.startTimeMs = startTimeMs;
        this.durationMs = durationMs;
        this.success = success;
        this.outbound = outbound;
        this.inbound = inbound;
        this.message = message;
        this.command = command;
        this.error = error;
        this.comment = comment;
    }
}

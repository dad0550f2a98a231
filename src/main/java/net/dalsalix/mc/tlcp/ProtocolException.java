package net.dalsalix.mc.tlcp;

/** A TLCP message that cannot be built or read; the code tells the kind of fault. */
public class ProtocolException extends Exception {

    private final int code;

    public ProtocolException(int code) {
        super("Protocol error " + code);
        this.code = code;
    }

    public ProtocolException(int code, String message) {
        super("Protocol error " + code + ": " + message);
        this.code = code;
    }

    public ProtocolException(int code, Throwable cause) {
        super("Protocol error " + code, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

package net.dalsalix.mc.tlcp.model;

/** Names the key and the key index a command is authorized with. */
public class AuthRef {

    private final byte[] keyRef;
    private final int trgKeyIdx;

    public AuthRef(byte[] keyRef, int trgKeyIdx) {
        this.keyRef = keyRef;
        this.trgKeyIdx = trgKeyIdx;
    }

    public byte[] getKeyRef() {
        return keyRef;
    }

    public int getTrgKeyIdx() {
        return trgKeyIdx;
    }
}

package net.dalsalix.mc.tlcp.model;

public class Nonce extends Entity {

    private final byte[] nonce;

    public Nonce(byte[] nonce) {
        this.nonce = nonce;
    }

    public byte[] getNonce() {
        return nonce;
    }
}

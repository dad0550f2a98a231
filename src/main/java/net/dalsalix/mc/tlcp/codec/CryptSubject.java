/*
 * Mutable holder for one crypt container's sign and encrypt choices, key reference, payload and
 * optional nonce, passed between callers and CryptContainerCodec; arrays are stored and returned
 * as given, without copies.
 */
package net.dalsalix.mc.tlcp.codec;

import net.dalsalix.mc.tlcp.model.Entity;

/**
 * Data structure to manage data structures from/to the TLCP encryption codec.
 */
public class CryptSubject extends Entity {


    private boolean sign;
    private boolean encrypt;

    /**
     * On write, keyRef selects the symmetric key in the certificate store; on read it holds the
     * reference bytes exactly as they appeared on the wire.
     */
    private byte[] keyRef;
    private byte[] payload;
    /**
     * A non-null nonce sets the session-nonce flag on write; read always leaves it null.
     */
    private byte[] nonce;

    public CryptSubject(boolean sign, boolean encrypt, byte[] keyRef, byte[] payload, byte[] nonce) {
        this.sign = sign;
        this.encrypt = encrypt;
        this.keyRef = keyRef;
        this.payload = payload;
        this.nonce = nonce;
    }

    public byte[] getKeyRef() {
        return keyRef;
    }

    public byte[] getNonce() {
        return nonce;
    }

    public byte[] getPayload() {
        return payload;
    }

    public boolean isEncrypt() {
        return encrypt;
    }

    public boolean isSign() {
        return sign;
    }

    public void setEncrypt(boolean encrypt) {
        this.encrypt = encrypt;
    }

    public void setKeyRef(byte[] keyRef) {
        this.keyRef = keyRef;
    }

    public void setNonce(byte[] nonce) {
        this.nonce = nonce;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public void setSign(boolean sign) {
        this.sign = sign;
    }


}

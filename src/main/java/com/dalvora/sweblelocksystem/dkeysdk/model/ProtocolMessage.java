/*
 * Declares accessors for protocol message fields; every getter here is written as throw null,
 * which raises a NullPointerException, so none of them returns a value.
 */
package com.dalvora.sweblelocksystem.dkeysdk.model;

public class ProtocolMessage {

    public ProtocolMessage() {
    }

    public byte[] getChallenge() {
        throw null;
    }

    public byte[] getResponse() {
        throw null;
    }

    public byte[] getNonce() {
        throw null;
    }

    public byte[] getSignature() {
        throw null;
    }

    public byte[] getCertificate() {
        throw null;
    }

    public String getHost() {
        throw null;
    }

    public String getUser() {
        throw null;
    }

    public String getPassword() {
        throw null;
    }

    public String getUrl() {
        throw null;
    }

    public String getSsid() {
        throw null;
    }

    public String getPin() {
        throw null;
    }
}

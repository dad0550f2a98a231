/*
 * Runs one side of an elliptic-curve Diffie-Hellman exchange on secp256r1. The constructor creates
 * a local key pair; encodePublicKey exports its 64 raw coordinate bytes for the peer;
 * setPeerPublicKey imports the peer's 64 bytes; deriveSharedSecret then combines the local private
 * key with that peer key. The calls must come in that order, and each object keeps one key pair
 * and one peer key.
 */
package com.dalvora.sweblelocksystem.dkeysdk.model;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.KeyAgreement;

import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.jce.ECNamedCurveTable;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.jce.spec.ECParameterSpec;
import org.spongycastle.jce.spec.ECPublicKeySpec;

import com.dalvora.sweblelocksystem.dkeysdk.database.Logger2;

public class EcdhKeyExchange {

    private static final String logTag = "m0";

    /**
     * SpongyCastle registers its provider under the name "SC", so every getInstance call here
     * selects the provider installed in the static block.
     */
    private static final String SC_PROVIDER_NAME = "SC";

    private KeyPair kp;
    private PublicKey peerPublicKey;

    static {
        // Puts the provider at position one once, when the class loads, before any constructor or
        // key factory call asks for "SC".
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }

    public EcdhKeyExchange()
    {
        KeyPairGenerator g = null;
        try {
            g = KeyPairGenerator.getInstance("ECDH", SC_PROVIDER_NAME);
            ECGenParameterSpec gps256r1 = new ECGenParameterSpec("secp256r1");
            g.initialize(gps256r1);
            kp = g.generateKeyPair();
        } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException e) {
            // On failure the exception is only logged and kp stays null, so every later method
            // depends on this generation having succeeded.
            Logger2.logException(e, logTag, "");
        }
    }

    /** Returns the raw public key without the leading point-format byte. */
    public byte[] encodePublicKey() {
        SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(ASN1Sequence.getInstance(kp.getPublic().getEncoded()));
        byte[] bytes = spki.getPublicKeyData().getBytes();
        // For secp256r1 an uncompressed point is 65 bytes, so 64 remain, which is the length
        // setPeerPublicKey requires from the other side.
        byte[] rawBytes = Arrays.copyOfRange(bytes, 1, bytes.length);
        return rawBytes;
    }

    /**
     * Needs setPeerPublicKey to have returned true first, because it reads peerPublicKey. Returns
     * null when any of the three caught exceptions occurs.
     */
    public byte[] deriveSharedSecret()
    {
        try {
            KeyAgreement ka = KeyAgreement.getInstance("ECDH", SC_PROVIDER_NAME);
            ka.init(kp.getPrivate());
            ka.doPhase(peerPublicKey, true);
            // For secp256r1 ECDH yields 32 bytes, the x coordinate of the shared point.
            byte[] sharedSecret = ka.generateSecret();

            Logger2.logDebug(logTag, "TEST123: sharedSecret - " + sharedSecret.length);

            return sharedSecret;
        } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidKeyException e) {
            Logger2.logException(e, logTag, "");
        }
        return null;
    }

    /** Expects the 64 raw bytes of an uncompressed secp256r1 point (x and y). */
    public boolean setPeerPublicKey(byte[] encodedRawKey) {

        boolean success = false;

        // Any other length returns false at once and leaves the previous peer key in place.
        if (encodedRawKey.length != 64) return success;

        byte[] peerEncodedPublicKey = new byte[encodedRawKey.length + 1];
        // Restores the 0x04 uncompressed-point prefix that encodePublicKey strips, giving the
        // 65-byte form decodePoint expects.
        peerEncodedPublicKey[0] = 4;
        System.arraycopy(encodedRawKey, 0, peerEncodedPublicKey, 1, encodedRawKey.length);

        ECParameterSpec ecParameterSpec = ECNamedCurveTable.getParameterSpec("secp256r1");

        ECPublicKeySpec keySpec = new ECPublicKeySpec(ecParameterSpec.getCurve().decodePoint(peerEncodedPublicKey), ecParameterSpec);

        try {
            // peerPublicKey is replaced only when this succeeds; the caught exceptions are logged
            // and the method returns false.
            peerPublicKey = KeyFactory.getInstance("ECDH", SC_PROVIDER_NAME).generatePublic(keySpec);
            success = true;
        } catch (InvalidKeySpecException | NoSuchAlgorithmException | NoSuchProviderException e) {
            Logger2.logException(e, logTag, "");
        }
        return success;
    }
}

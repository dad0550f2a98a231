/*
 * Holds the association parameters exchanged with a lock: a 32-bit session id and a 16-byte
 * encrypted key block. The constructor parses them from a received payload, and toBytes frames
 * them back the same way. decryptResponse turns the stored block into a usable LockKey with an
 * ECDH shared secret and, if one was set earlier through setNonce, a separate nonce.
 */
package com.dalvora.sweblelocksystem.dkeysdk.command;

import com.dalvora.sweblelocksystem.dkeysdk.database.CryptoHelper;
import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.EcdhKeyExchange;
import com.dalvora.sweblelocksystem.dkeysdk.model.LockKey;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;
import java.util.Arrays;
import java.util.List;

public class AssociationParametersCmd extends CmdResponse {

    private final static PacketType command = PacketType.ASSOCIATION_PARAMETERS_CMD;

    private long sessionId;
    private LockKey key;

    /**
     * Optional nonce for decryptResponse. When it is null, bytes 16 to 31 of the shared secret are
     * used instead, so setNonce must be called before decryptResponse to have any effect.
     */
    private byte[] nonce;

    // region Constructors

    public AssociationParametersCmd(List<Byte> data) {
        super(command);
        // Read big-endian and unsigned: masking with 0xFF stops negative bytes from
        // sign-extending, so bytes 80 00 00 01 give 2147483649. Data must hold at least 20 bytes.
        sessionId = (long) ((long) (data.get(0) & 0xFF) << 24 |
                (long) (data.get(1) & 0xFF) << 16 |
                (long) (data.get(2) & 0xFF) << 8 |
                (long) (data.get(3) & 0xFF) << 0);

        key = new LockKey(data.subList(4, 20));
    }

    // endregion

    // region Public Methods

    @Override
    public byte[] toBytes() {
        // Frame of 22 bytes: type code, payload length 20, the session id most significant byte
        // first, then the 16 key bytes, the same layout the constructor reads.
        byte[] data = new byte[22];
        data[0] = packetType.getCode();
        data[1] = 20;
        data[2] = (byte) ((sessionId >> 24) & 0xFF);
        data[3] = (byte) ((sessionId >> 16) & 0xFF);
        data[4] = (byte) ((sessionId >> 8) & 0xFF);
        data[5] = (byte) ((sessionId >> 0) & 0xFF);
        System.arraycopy(key.getBytes(), 0, data, 6, 16);
        return data;
    }

    // endregion

    // region Getters & Setters

    public long getSessionId() {
        return sessionId;
    }

    /**
     * Set external nonce.
     *
     * @param nonce nonce
     */

    public void setNonce(byte[] nonce) {
        this.nonce = nonce;
    }

    // endregion

    public LockKey decryptResponse(EcdhKeyExchange ecdhKeyExchange) {

        byte[] sharedData = ecdhKeyExchange.deriveSharedSecret();

        if (sharedData == null) {
            return null;
        }

        // The first 16 secret bytes form the AES key. The arraycopy below reads bytes 16 to 31, so
        // a secret shorter than 32 bytes makes it throw.
        byte[] kE = Arrays.copyOf(sharedData, 16);
        byte[] nE = nonce;
        if (nE == null) {
            nE = Arrays.copyOfRange(sharedData, 16, 32);
        }
        byte[] iVector = new byte[16];
        // The IV is the second half of the shared data
        System.arraycopy(sharedData, 16, iVector, 0, 16);

        byte[] encryptedM2 = key.getBytes();
        // Decrypts the stored block with AES-CFB, then pairs the plaintext with the IV taken from
        // the secret.
        byte[] messageM2 = new CryptoHelper().aesCfbDecrypt(encryptedM2, kE, nE);

        return new LockKey(messageM2, iVector);
    }

}

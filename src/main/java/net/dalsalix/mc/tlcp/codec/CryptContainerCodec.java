/*
 * Encodes and decodes a symmetric crypt container: a compact-coded version, a flags byte, a key
 * reference, an IV blob, the payload blob (encrypted when the encryption flag is set) and, when
 * signing, a signature blob over the bytes before it. Writing may also place a nonce blob after
 * the IV. Both directions find the key through the certificate store by its reference. Reading
 * accepts only version 1 with the symmetric, signature and encryption flags, and recomputes the
 * signature over the header bytes collected while reading. Writing builds the whole container in
 * memory and copies it to the output only after every step succeeded.
 */
package net.dalsalix.mc.tlcp.codec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

import net.dalsalix.crypt.CipherAlgorithm;
import net.dalsalix.crypt.CryptoException;
import net.dalsalix.crypt.CryptoTransform;
import net.dalsalix.mc.model.SymmetricKey;
import net.dalsalix.mc.tlcp.CertificateStore;
import net.dalsalix.mc.tlcp.ProtocolException;
import net.dalsalix.mc.tlcp.crypt.CryptUtils;
import net.dalsalix.mc.utils.SniffingInputStream;
import net.dalsalix.nfc.Utils;

public class CryptContainerCodec extends Codec<CryptSubject> {

    /**
     * Only version accepted on read and the one always written, coded as a compact primitive.
     */
    private static final int Version = 1;

    /**
     * Bit masks of the flags byte; write sets the symmetric, encryption, signature and
     * session-nonce bits, while read rejects the session-nonce, digest and custom timeout bits.
     */
    private static final int Flag_Symmetric = 0x02;
    private static final int Flag_Signature = 0x08;
    private static final int Flag_SignatureWithSessionNonce = 0x10;
    private static final int Flag_MessageDigest = 0x20;
    private static final int Flag_Encryption = 0x04;
    private static final int Flag_CustomSessionNonceTimeout = 0x40;

    /**
     * Receiver firmware version; from 7 on the session nonce goes on the wire as its own blob,
     * below 7 it only enters the signature.
     */
    private final int targetFwVersion;
    private final CertificateStore certificateStore;

    public CryptContainerCodec(CertificateStore certificateStore, int targetFwVersion) {
        this.certificateStore = certificateStore;
        this.targetFwVersion = targetFwVersion;
    }


    private static byte[] ReadBlobBytes(PrimitivesReader reader)
    {
        byte[] sizeBytes = reader.ReadBytes(2);

        // The length prefix is little-endian: bytes 0x03 0x00 give size 3, and the result holds
        // those 2 prefix bytes plus the 3 content bytes, so it keeps the wire form.
        int size = (sizeBytes[0] & 0xFF) + ((sizeBytes[1] & 0xFF) << 8);

        return Utils.concatBytes(sizeBytes, reader.ReadBytes(size));
    }

    /**
     * Certificate reference as raw wire bytes: a length-prefixed blob followed by 4 more bytes.
     */
    private static byte[] ReadCertificateRef(PrimitivesReader reader)
    {
        return Utils.concatBytes(
                ReadBlobBytes(reader),
                reader.ReadBytes(4));

    }


    private CryptSubject ReadSymmCryptPayload(PrimitivesReader reader, ByteArrayOutputStream headerOutputStream, boolean sign, boolean encrypt)
            throws IOException, ProtocolException {
        // The key reference stays in wire form so it can be looked up in the store and handed back
        // to the caller unchanged.
        byte[] keyRef = ReadSymmetricKeyRef(reader);
        SymmetricKey key = certificateStore.readSymmetricKey(keyRef);

        byte[] iv = reader.ReadBlob();
        byte[] payloadPacket = reader.ReadBlob();
        // The header snapshot is taken after the payload blob and before the signature blob is
        // read, so the signature is checked over version, flags, key reference, IV and payload but
        // not over itself.
        byte[] headerBytes = sign
                ? headerOutputStream.toByteArray()
                : null;

        byte[] signature = sign
                ? reader.ReadBlob()
                : null;

        // An unknown key yields null only after all fields were consumed; a fallback decoder
        // treats null as failure and tries its next codec.
        if (key == null)
            return null;

        CipherAlgorithm cipher = getCipherAlgorithm(key, iv);

        // Containers lacking either the signature or the encryption flag are refused with code 0.
        if (!sign || !encrypt)
            throw new ProtocolException(0, "Must sign AND encrypt.");

        if (sign)
        {
            // The expected signature is rebuilt from the key, the header bytes and the IV with no
            // session nonce, then compared byte for byte with MessageDigest.isEqual.
            byte[] calculatedSignature = CryptUtils.getSignatureBuilder(key.getHashAlgorithm())
                    .buildSignature(key, headerBytes, iv, null);

            if (!MessageDigest.isEqual(signature, calculatedSignature))
                throw new ProtocolException(2, "Signature invalid.");
        }

        byte[] payload;

        try {
            payload = encrypt
                    ? cipher.createDecrypter().doFinal(payloadPacket, 0, payloadPacket.length)
                    : payloadPacket;
        }
        catch (CryptoException e) {
            throw new IOException(e);
        }

        // The nonce stays null because reading never decodes one.
        return new CryptSubject(sign, encrypt, keyRef, payload, null);
    }


    /**
     * Symmetric key reference in wire form: two certificate references, a length-prefixed blob and
     * 4 further bytes, joined with their prefixes intact.
     */
    private static byte[] ReadSymmetricKeyRef(PrimitivesReader reader)
    {
        return Utils.concatBytes(
                ReadCertificateRef(reader),
                ReadCertificateRef(reader),
                ReadBlobBytes(reader),
                reader.ReadBytes(4));
    }

    /**
     * Builds a fresh cipher for the key's algorithm with key and IV already set; the caller then
     * creates the encrypter or decrypter from it.
     */
    private CipherAlgorithm getCipherAlgorithm(SymmetricKey key, byte[] iv) throws ProtocolException {
        CipherAlgorithm cipher = CryptUtils.getCipher(key.getCipherAlgorithm());
        cipher.setKey(key.getKey());
        cipher.setIv(iv);
        return cipher;
    }

    @Override
    public CryptSubject read(InputStream inputStream)
    {
        try {
            try {

                ByteArrayOutputStream headerOutputStream = new ByteArrayOutputStream();
                // headerOutputStream is filled through this stream and later supplies the bytes
                // the signature is checked against.
                SniffingInputStream sniffingInputStream = new SniffingInputStream(inputStream, headerOutputStream, true);

                PrimitivesReader reader = new PrimitivesReader(sniffingInputStream);

                // Version
                byte version = reader.ReadB7();
                if (version != Version)
                    throw new ProtocolException(27, "Unsupported symmetric key version " + version);

                // Flags
                int flags = reader.ReadUByte() & 0xff;

                boolean isSymmetric = (flags & Flag_Symmetric) != 0;
                boolean sign = (flags & Flag_Signature) != 0;
                boolean signWithSessionNonce = (flags & Flag_SignatureWithSessionNonce) != 0;
                boolean encrypt = (flags & Flag_Encryption) != 0;
                boolean messageDigest = (flags & Flag_MessageDigest) != 0;
                boolean customSessionNonceTimeout = (flags & Flag_CustomSessionNonceTimeout) != 0;

                // At least one of signature, encryption or digest must be set; a flags byte of
                // 0x02 alone fails here with code 29.
                if (!sign && !encrypt && !messageDigest)
                    throw new ProtocolException(29, "A crpyt container must be used for signature, encryption or message digest.");

                // Features not implemented here stop with an unchecked exception rather than a
                // protocol error.
                if (signWithSessionNonce)
                    throw new UnsupportedOperationException();

                if (messageDigest)
                    throw new UnsupportedOperationException();

                if (customSessionNonceTimeout)
                    throw new UnsupportedOperationException();

                if (!sign && !encrypt)
                    throw new UnsupportedOperationException();

                if (!isSymmetric)
                    throw new UnsupportedOperationException();

                return ReadSymmCryptPayload(reader, headerOutputStream, sign, encrypt);
            }
            catch (IOException e)
            {
                // Read failures, including end of stream raised undeclared by PrimitivesReader,
                // become protocol error 28.
                throw new ProtocolException(28);
            }
        }
        catch (ProtocolException e)
        {
            // Rethrown undeclared because read declares no checked exceptions.
            throw sneakyThrow(e);
        }
    }



    private void WriteSymmetricCryptPayload(CryptSubject subject, SymmetricKey key, ByteArrayOutputStream headerOutputStream, PrimitivesWriter writer) throws ProtocolException {
        // A new IV is generated for every container, so two writes of the same subject produce
        // different bytes.
        byte[] iv = CryptUtils.generateIV(key.getCipherAlgorithm());

        CipherAlgorithm cipher = getCipherAlgorithm(key, iv);

        CryptoTransform encrypter = null;

        try {
            encrypter = cipher.createEncrypter();
        } catch (CryptoException e) {
            throw new ProtocolException(0, e);
        }

        writer.WriteBlob(iv);

        byte[] sessionNonceForSignature = null;

        // From firmware 7 the nonce, if any, is written as a blob and so lies inside the signed
        // bytes; older targets get no nonce on the wire, and it is fed into the signature instead.
        if (targetFwVersion >= 7) {
            if (subject.getNonce() != null)
                writer.WriteBlob(subject.getNonce());
        }
        else {
            sessionNonceForSignature = subject.getNonce();
        }

        byte[] payloadData = subject.getPayload();

        // Only the payload is encrypted; version, flags, key reference, IV and nonce stay in
        // clear.
        if (subject.isEncrypt())
        {
            try {
                payloadData = encrypter.doFinal(payloadData, 0, payloadData.length);
            } catch (Exception e) {
                throw new ProtocolException(28, e);
            }
        }

        writer.WriteBlob(payloadData);


        // At this point the header stream holds every byte written so far, so the signature covers
        // version, flags, key reference, IV, optional nonce and payload, and is appended last.
        if (subject.isSign()) {
            byte[] headerBytes = headerOutputStream.toByteArray();

            byte[] signature = CryptUtils.getSignatureBuilder(key.getHashAlgorithm())
                    .buildSignature(key, headerBytes, iv, sessionNonceForSignature);

            writer.WriteBlob(signature);
        }
    }


    @Override
    public void write(OutputStream outputStream, CryptSubject subject) throws ProtocolException
    {
        // An unknown key reference fails with code 0 before anything is written.
        SymmetricKey symmetricKey = certificateStore.readSymmetricKey(subject.getKeyRef());

        if (symmetricKey == null)
            throw new ProtocolException(0);

        ByteArrayOutputStream headerStream = new ByteArrayOutputStream();
        PrimitivesWriter headerWriter = new PrimitivesWriter(headerStream);

        // Example: sign and encrypt without a nonce give 0x02 | 0x04 | 0x08 = 0x0E; a nonce adds
        // 0x10 for 0x1E.
        int flags =
                Flag_Symmetric |
                        (subject.isEncrypt() ? Flag_Encryption : 0) |
                        (subject.isSign() ? Flag_Signature : 0) |
                        (subject.getNonce() != null ? Flag_SignatureWithSessionNonce : 0);

        try {
            headerWriter.WriteB7((byte) Version);
            headerWriter.WriteByte((byte)flags);

            byte[] keyRef = symmetricKey.getKeyRef();

            // The key reference is written as is, with no length prefix of its own.
            headerWriter.WriteBytes(keyRef);

            WriteSymmetricCryptPayload(subject, symmetricKey, headerStream, headerWriter);

            // The output receives the container only once it is complete, so a failure leaves no
            // partial container on the stream.
            headerStream.writeTo(outputStream);
        } catch (IOException e) {
            throw new ProtocolException(28, e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

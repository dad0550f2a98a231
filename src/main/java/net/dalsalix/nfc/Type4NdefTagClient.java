/*
 * Reads and writes the NDEF message of a Type 4 tag through the SELECT, READ BINARY and UPDATE
 * BINARY commands of an Iso7816Client. On the first connect it reads and parses the capability
 * container (CC) file and reads the whole message into a cache, and later connects skip this.
 * ensureFileSelected remembers the selected application and file so repeated calls avoid resending
 * SELECT, and close forgets them. Reads and writes depend on CC fields set during connect.
 */
package net.dalsalix.nfc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/** Simple wrapper for NDEF read/write opertions on top of T4T v2 tags.
  */
public class Type4NdefTagClient implements DisconnectableNdefConnection {

    /** Constructor. Does not automatically connect. */
    public Type4NdefTagClient(Iso7816Client tag) {
        this.connection = tag;
        wasInitialized = false;
        appSelected = false;
        selectedFile = null;
    }

    /** Helper. */
    public static Type4NdefTagClient getInBackground(Iso7816Client tag) throws IOException {
        // wasInitialized stays true after this, so the returned client keeps the CC parameters and
        // cached message after close.
        Type4NdefTagClient t = new Type4NdefTagClient(tag);
        t.connect();
        t.close();
        return t;
    }

    /** Constructor for case where message is already known. */
    public Type4NdefTagClient(Iso7816Client tag, byte[] message) {
        this.connection = tag;
        this.cachedMessage = message;
        // wasInitialized is false here, so the first connect still parses CC and reads the message
        // again, replacing the given one.
        this.wasInitialized = false;
    }

    /**
     * Priv helper
     */

    private void ensureFileSelected(int fileId) throws IOException {
        // Selecting the application clears the file selection, so a file is always selected again
        // after it.
        if (!appSelected) {
            this.connection.selectApplicationIso(AID_T4T_V2);
            appSelected = true;
            selectedFile = null;
        }
        if (selectedFile == null || selectedFile != fileId) {
            this.connection.selectFileIso(fileId);
            selectedFile = fileId;
        }
    }

    private void parseCC(byte[] cc) throws IOException {
        if (cc.length < 15)
            throw new IOException("Invalid CC length.");
        // CC layout: bytes 0-1 CC length, 2 version, 3-4 read chunk limit, 5-6 write chunk limit,
        // 7-8 TLV tag 0x04 and length 6, 9-10 NDEF file id, 11-12 NDEF file max size, 13-14 read
        // and write access. All multi-byte values are big-endian.
        int clen = ((cc[0] & 0xFF) << 8) | (cc[1] & 0xFF);
        if (clen < 15) {
            throw new IOException("Invalid CLEN.");
        }
        if (cc[2] != 0x20) {
            throw new IOException("Invalid CC version.");
        }

        this.mLe = ((cc[3] & 0xFF) << 8) | (cc[4] & 0xFF);
        this.mLc = ((cc[5] & 0xFF) << 8) | (cc[6] & 0xFF);

        // NDEF File Control TLV
        if (cc[7] != 0x04)
            throw new IOException("NDEF File Control TLV not found.");
        if (cc[8] != 0x06)
            throw new IOException("NDEF File Control TLV has invalid value length.");

        this.ndefFileId = ((cc[9] & 0xFF) << 8) | (cc[10] & 0xFF);
        this.ndefMaxFileSize = ((cc[11] & 0xFF) << 8) | (cc[12] & 0xFF);

        // NDEF file READ ACCESS condition
        if (cc[13] != 0)
            throw new IOException("NDEF file not readable.");

        // NDEF file WRITE ACCESS condition
        this.writeable = cc[14] == 0;
    }

    private void detectNdef() throws IOException {
        byte[] rsp;

        // Select CC file
        ensureFileSelected(CC_FID);

        // Read sizeof(CC) bytes from file starting from offset 0.
        rsp = this.connection.readBinary(0, 15);
        parseCC(rsp);
    }

    /**
     * Tag
     */

    @Override
    public void close() throws IOException {
        // Clearing the selection state makes the next access after a reconnect send SELECT again
        // instead of assuming the old file is still selected.
        this.selectedFile = null;
        this.appSelected = false;
        this.connection.close();
    }

    @Override
    public void connect() throws IOException {
        this.connection.connect();

        try {
            // If detection throws, the connection is closed and wasInitialized stays false, so the
            // next connect retries.
            if (!wasInitialized) {
                detectNdef();
                getNdefMessage(); // compute cache
                wasInitialized = true;
            }
        }
        catch (IOException ex) {
            close();
            throw ex;
        }
    }

    @Override
    public String describe() {
        return "Type4NdefTagClient(" + this.connection.describe() + ")";
    }

    @Override
    public void forceDisconnection() throws IOException {
        this.connection.forceDisconnection();
    }

    /**
     * NDEFConnection
     */

    @Override
    public byte[] getCachedNdefMessage() {
        return this.cachedMessage;
    }

    @Override
    public int getMaxSize() {
        // Two bytes of the file hold NLEN; for example, a max file size of 50 leaves 48 bytes for
        // the message.
        return this.ndefMaxFileSize <= 2 ? 0 : this.ndefMaxFileSize - 2;
    }

    @Override
    public byte[] getNdefMessage() throws IOException {
        int ndef_message_size, read;
        byte[] rsp;

        // Select NDEF file.
        ensureFileSelected(this.ndefFileId);

        // Read NLEN.
        rsp = this.connection.readBinary(0, 2);
        // The file starts with a two-byte big-endian length (NLEN), and the message follows from
        // offset 2.
        ndef_message_size = ((rsp[0] & 0xFF) << 8) | (rsp[1] & 0xFF);

        // Read NDEF message.
        ByteArrayOutputStream output = new ByteArrayOutputStream(ndef_message_size);
        while (output.size() < ndef_message_size) {
            // Each read asks for at most mLe bytes and accepts shorter replies. For example, NLEN
            // 300 with mLe 255 reads 255 bytes at offset 2, then 45 at offset 257.
            read = Math.min(this.mLe, ndef_message_size - output.size());
            rsp = this.connection.readBinary(output.size() + 2, read);
            if (rsp == null || rsp.length <= 0 || rsp.length > read)
                throw new IOException("Couldn't read from NDEF file.");
            output.write(rsp);
        }

        return this.cachedMessage = output.toByteArray();
    }

    @Override
    public void writeNdefMessage(byte[] message) throws IOException {
        if (message == null)
            throw new IllegalArgumentException();

        if (!this.writeable)
            throw new IOException("Tag not writeable.");

        if (message.length + 2 > this.ndefMaxFileSize)
            throw new IOException("NDEF message too big.");

        // Select NDEF file
        ensureFileSelected(this.ndefFileId);

        // Write NLEN 0x00 00
        this.connection.updateBinary(new byte[] { 0, 0 }, 0, 2, 0);

        // Write message
        if (message.length > 0) {
            // NLEN was zeroed first and is written last, so a write that stops midway leaves an
            // empty message rather than a length covering partly written data. Data goes in chunks
            // of at most mLc bytes after NLEN, and an empty message only writes NLEN 0.
            this.connection.updateBinaryBurst(
            message,
            0,
            message.length,
            2,
            this.mLc);

            // Write NLEN
            this.connection.updateBinary(Utils.toUInt16Bytes(message.length), 0, 2, 0);
        }
    }

    /** Private type-4 tag knowlandge. */

    private static final int CC_FID = 0xE103;

    private static final byte[] AID_T4T_V2 = new byte[] {};

    /**
     * Private type-4 tag parameters and variables.
     */

    /** T4T parameters from CC. */
    private int ndefMaxFileSize, ndefFileId, mLc, mLe;
    private boolean writeable;

    /** NDEF connection attributes set after connect. */
    private byte[] cachedMessage;

    /** Private variables. */
    private final Iso7816Client connection;
    private boolean wasInitialized, appSelected;
    private Integer selectedFile;
}

package net.dalsalix.nfc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/** A class implementing a number of good APDU exchange conversations to some ISO 7816 compliant tags.
  * Especially, these apdus might not be good on some tags with invalid behaviour.
  */
public class Iso7816Client implements Disconnectable {

    private final DataConnection tag;

    private final boolean iso7816Compliant;

    public Iso7816Client(DataConnection tag) {
        this.iso7816Compliant = true;
        this.tag = tag;
    }

    /** Sends the given data to the tag and returns its result byte array response.
      * This operation is a wrapper around {@link DataConnection#transceive(byte[])}
      * with the difference that subclasses may expand the behavior of the transceive command,
      * e.g. by handling WTX requests.
      *
      * @param data     buffer to send as a byte array
      * @return         buffer to receive as a byte array
      * @throws IOException    if the underlying I/O operation failed
      */
    protected byte[] transceive(byte[] data) throws IOException {
        return this.tag.transceive(data);
    }

    public void close() throws IOException {
        this.tag.close();
    }

    public void connect() throws IOException {
        this.tag.connect();
    }

    public String describe() {
        DataConnection t = this.tag;
        if (t instanceof IsoDepConnection)
            return "Iso7816Client(" + ((IsoDepConnection)t).describe() + ")";
        else
            return "Iso7816Client(" + t.toString() + ")";
    }

    @Override
    public void forceDisconnection() throws IOException {
        byte[] command, response;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        output.write(TapkeyApduContstants.CLA);
        output.write(TapkeyApduContstants.ForceDisconnection_INS);
        output.write(0);
        output.write(0);
        command = output.toByteArray();
        response = transceive(command);
        verifyIsoResponseSuccess(response);
    }

    /** ISO 7816 commands. */

    public byte[] readBinary(int offset, int length) throws IOException {
        byte[] command, response;

        // Check if ISO 7816 compliant.
        verifyIso7816Compliant();

        // If offset is too large raise an exception.
        if (offset > 0x7FFF || offset < 0)
            throw new IllegalArgumentException();

        // Check if length is too large for short apdu.
        if (length > 255)
            throw new IllegalArgumentException();

        // Write command.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        output.write(0);
        output.write(0xB0);
        output.write((offset >> 8) & 0xFF);
        output.write(offset & 0xFF);
        output.write(length);

        // Transceive with tag.
        command = output.toByteArray();
        response = transceive(command);
        verifyIsoResponseSuccess(response);
        return Arrays.copyOfRange(response, 0, response.length - 2);
    }

    public void selectApplicationIso(byte[] aid) throws IOException {
        selectIsoFile(aid, true);
    }

    public void selectFileIso(int fileId) throws IOException {
        selectIsoFile(Utils.toUInt16Bytes(fileId), false);
    }

    public int updateBinary(byte[] data, int offset, int size, int fileOffset) throws IOException {
        byte[] command, response;

        // Check if Tag is ISO 7816 compliant.
        verifyIso7816Compliant();

        // Check if fileOffset is too large.
        if (fileOffset > 32767)
            throw new IllegalArgumentException();

        // SHORT APDUs can only transfer up to 255 bytes.
        if (size > 255)
            throw new IllegalArgumentException();

        if (size == 0)
            // Doesn't make sense to send this command to the tag.
            throw new IllegalArgumentException();

        // Write the command.
        // Lc = size.
        // Le is empty (update binary always returns empty data).
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        os.write((byte) 0);
        os.write((byte) 0xD6);
        os.write(fileOffset >> 8);
        os.write(fileOffset & -1);
        os.write((byte) size);
        os.write(data, offset, size);

        // Send command.
        command = os.toByteArray();
        response = transceive(command);
        verifyIsoResponseSuccess(response);
        return size;
    }

    /** Writes the given buffer to the given file offset of the currently selected file. Splits data into multiple chunks if required.
      *
      * @param buffer           byte buffer to write
      * @param offset           offset of the buffer
      * @param length           number of bytes to write
      * @param fileOffset       offset into the currently selected file to write to
      * @param chunkSize        maximum size of a chunk
      * @return                 number of bytes written
      */
    public int updateBinaryBurst(byte[] buffer, int offset, int length, int fileOffset, int chunkSize) throws IOException {
        int total_write = 0, write_offset;

        if (chunkSize <= 0) {
            throw new IOException();
        }

        while(total_write < length) {
            write_offset = Math.min(length - total_write, chunkSize);
            write_offset = updateBinary(buffer, offset + total_write, write_offset, fileOffset + total_write);
            total_write += write_offset;
        }

        return total_write;
    }


    /** Private helpers. */
    private void verifyIso7816Compliant() {
    }

    private void verifyIsoResponseSuccess(byte[] response) throws IOException {
        if (response.length < 2)
            throw new IOException("Error, response too short.");

        if (response[response.length-2] != (byte) 0x90 || response[response.length - 1] != (byte)0x00)
            throw new IOException("Error " + Utils.bytesToHexString(new byte[] { response[response.length-2], response[response.length-1] } ));
    }

    private void selectIsoFile(byte[] aid_or_efId, boolean isAid)
            throws IOException {
        byte[] command, response;

        // Check if Tag is actually ISO 7816 compliant.
        verifyIso7816Compliant();

        // Write command.
        ByteArrayOutputStream command_output = new ByteArrayOutputStream();
        command_output.write((byte) 0);
        command_output.write((byte) 0xA4);
        command_output.write(isAid ? (byte) 4 : (byte) 2);
        command_output.write((byte) 0);
        command_output.write((byte) aid_or_efId.length);
        command_output.write(aid_or_efId);

        // Send command.
        command = command_output.toByteArray();
        response = transceive(command);
        verifyIsoResponseSuccess(response);
    }
}

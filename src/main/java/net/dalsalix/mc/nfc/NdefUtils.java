package net.dalsalix.mc.nfc;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import java.util.Arrays;

import net.dalsalix.mc.tlcp.Constants;
import net.dalsalix.mc.tlcp.ProtocolException;

/**
 * Utilities for working with NDEF binary messages.
 */
public class NdefUtils {

    /**
     * Holds the size of the ndef message 'envelop'
     */
    public static int NdefMessageSizeOverhead;

    static {
        // The overhead is measured once with a 600-byte payload. NDEF uses a 1-byte payload length
        // only below 256 bytes and a 4-byte length otherwise, so this value holds for payloads of
        // 256 bytes or more. Smaller payloads carry 3 bytes less envelope.
        byte data[] = new byte[600];
        byte ndefMessage[] = wrapMessageIntoNdef(data);
        NdefMessageSizeOverhead = ndefMessage.length - data.length;
    }

    /**
     * Returns the one external-type record whose type equals Constants.TK_NDEF_RECORD_TYPE, or
     * null if there is none. A second match is rejected rather than picking one of them.
     */
    private static NdefRecord getTapkeyNdefRecord(NdefMessage message) throws ProtocolException {
        NdefRecord result = null;

        for (NdefRecord record : message.getRecords()) {
            if (record.getTnf() == NdefRecord.TNF_EXTERNAL_TYPE &&
                    Arrays.equals(Constants.TK_NDEF_RECORD_TYPE, record.getType())) {

                if (result != null) {
                    throw new ProtocolException(0); // Multiple entries.
                }

                result = record;
            }
        }

        return result;
    }

    /**
     * Extracts the message payload from the ndef message
     *
     * @param ndefMessage NdefMessage
     * @return extracted message
     */
    public static byte[] unwrapMessageFromNdef(byte[] ndefMessage) throws ProtocolException {
        NdefMessage message;

        try {
            message = new NdefMessage(ndefMessage);
        } catch (FormatException e) {
            // An unparsable message gets the same code 28 as a message without the record, so
            // callers cannot tell the two apart.
            throw new ProtocolException(28, e);
        }

        NdefRecord tapkeyRecord = getTapkeyNdefRecord(message);

        if (tapkeyRecord == null) {
            throw new ProtocolException(28);
        }

        // Any other records in the message are ignored.
        return tapkeyRecord.getPayload();
    }

    /**
     * Wraps a byte array into an NDEF message
     * @param message The byte array to wrap
     * @return The wrapped message
     */
    public static byte[] wrapMessageIntoNdef(byte[] message) {
        // The id is empty, and the TNF and type match what getTapkeyNdefRecord looks for, so
        // unwrapMessageFromNdef returns exactly this payload.
        NdefRecord record = new NdefRecord(NdefRecord.TNF_EXTERNAL_TYPE, Constants.TK_NDEF_RECORD_TYPE, new byte[0], message);
        NdefMessage ndef  = new NdefMessage(new NdefRecord[] { record });

        return ndef.toByteArray();
    }

}

package net.dalsalix.mc.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;
import android.nfc.tech.Ndef;
import android.os.Parcelable;

import com.zallevo.mobile.utils.Func2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.dalsalix.mc.nfc.TkTag;
import net.dalsalix.mc.tlcp.codec.CodecUtils;
import net.dalsalix.mc.tlcp.model.TransportChannel;
import net.dalsalix.nfc.DataConnection;
import net.dalsalix.nfc.DisconnectableNdefConnection;
import net.dalsalix.nfc.Iso7816Client;
import net.dalsalix.nfc.IsoDepConnection;
import net.dalsalix.nfc.NdefConnection;
import net.dalsalix.nfc.TapkeyExtendedIso7816Client;
import net.dalsalix.nfc.Type4NdefTagClient;
import net.dalsalix.nfc.Utils;

/**
 * Adapts Android NFC tags and TkTag objects to the connection types used by the NFC clients.
 */
public class NfcUtils {

    private static String CHARSET = "UTF-8";

    private static final String LOG_TAG = "NfcUtils";

    private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    /**
     * Shared by all callers; resolvers are asked in registration order and the first non-null
     * result wins.
     */
    private static List<Func2<TkTag, Integer, Object, RuntimeException>> technologyResolvers = new ArrayList<>();

    public static void addTechnologyResolver(Func2<TkTag, Integer, Object, RuntimeException> technologyResolver) {
        technologyResolvers.add(technologyResolver);
    }

    /**
     * Absent extras are not added, so the target intent only holds the tag kinds the source had.
     */
    private static void copyExtra(Intent inIntent, Intent outIntent, String name) {
        Object value = inIntent.getParcelableExtra(name);
        if (value != null)
            outIntent.putExtra(name, (Parcelable) value);
    }

    /**
     * Only the two tag extras are carried over; action, data and all other extras are dropped.
     */
    public static Intent createForwardNfcIntent(Context context, Intent intent, Class<? extends Activity> cls) {
        Intent newIntent = new Intent(context, cls);
        copyExtra(intent, newIntent, NfcAdapter.EXTRA_TAG);
        copyExtra(intent, newIntent, TkTag.EXTRA_TK_TAG);
        return newIntent;
    }

    /**
     * Get and initialize a new <code>NdefConnection</code> in background.
     *
     * @param isoDepConnection The connection to get the <code>NdefConnection</code> over.
     * @return The connection.
     */
    public static DisconnectableNdefConnection getAndInitNdefConnectionInBackground(DataConnection isoDepConnection) throws IOException {

        Iso7816Client iso7816Client = new Iso7816Client(isoDepConnection);
        return Type4NdefTagClient.getInBackground(iso7816Client);
    }

    /**
     * Try to get the <code>IsoDepConnection</code> for the given intent.
     * @param intent The intent to get the <code>IsoDepConnection</code> for.
     * @return A new <code>IsoDepConnection</code> if the intent contains one, <code>null</code> otherwise.
     */
    public static IsoDepConnection getIsoDepConnection(Intent intent) {
        // A native Tag takes precedence when an intent holds both extras.
        Tag tagObject = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tagObject != null)
            return getIsoDepConnection(tagObject);

        TkTag tkTag = intent.getParcelableExtra(TkTag.EXTRA_TK_TAG);
        if (tkTag != null)
            return getIsoDepConnection(tkTag);

        return null;
    }

    /**
     * Try to get the <code>IsoDepConnection</code> for the given NFC tag.
     * @param tag The tag to get the <code>IsoDepConnection</code> for.
     * @return A new <code>IsoDepConnection</code> if the tag supports it, <code>null</code> otherwise.
     */
    public static IsoDepConnection getIsoDepConnection(Tag tag) {
        IsoDep anyTech = IsoDep.get(tag);
        if (anyTech == null)
            return null;

        return getIsoDepConnection(anyTech, tag.getId());
    }

    /**
     * Wraps IsoDep directly; the tag ID is only used for describe().
     */
    public static IsoDepConnection getIsoDepConnection(final IsoDep isoDep, final byte[] tagId) {
        return new IsoDepConnection() {

            private boolean connected;

            @Override
            public void close() throws IOException {
                // The flag is cleared before closing, so a failing close still allows a later
                // connect.
                connected = false;
                isoDep.close();
            }

            @Override
            public void connect() throws IOException {
                // A second connect without close is rejected instead of reaching IsoDep.
                if (connected)
                    throw new IllegalStateException();
                isoDep.connect();
                connected = true;
            }

            @Override
            public String describe() {
                return "isoDep(" + CodecUtils.toHex(tagId) + ";" + isoDep + ")";
            }

            @Override
            public int getTimeout() {
                return isoDep.getTimeout();
            }

            @Override
            public void setTimeout(int timeout) {
                isoDep.setTimeout(timeout);
            }

            @Override
            public byte[] transceive(byte[] data) throws IOException {
                return isoDep.transceive(data);
            }
        };
    }

    /**
     * Try to get the <code>IsoDepConnection</code> for the given <code>TkTag</code>.
     * @param tag The tag to get the <code>IsoDepConnection</code> for.
     * @return A new <code>IsoDepConnection</code> if the tag supports it, <code>null</code> otherwise.
     */
    public static IsoDepConnection getIsoDepConnection(TkTag tag) {
        // Resolvers must return an IsoDepConnection for code 3, or this cast throws.
        return (IsoDepConnection) getTechnology(tag, 3);
    }

    /**
     * Try to get an <code>NdefConnection</code> for the given intent.
     *
     * @param intent The intent to get the <code>NdefConnection</code> for.
     * @return A new <code>NdefConnection</code> if the intent contains one, <code>null</code> otherwise.
     */
    public static NdefConnection getNdefConnection(Intent intent) {

        Tag tagObject = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tagObject != null)
            return getNdefConnection(tagObject);

        TkTag tkTag = intent.getParcelableExtra(TkTag.EXTRA_TK_TAG);
        if (tkTag != null)
            return getNdefConnection(tkTag);

        return null;
    }

    /**
     * Try to get the <code>NdefConnection</code> for the given NFC tag.
     *
     * @param tag The tag to get the <code>NdefConnection</code> for.
     * @return A new <code>NdefConnection</code> if the tag supports it, <code>null</code> otherwise.
     */
    public static NdefConnection getNdefConnection(Tag tag) {

        Ndef nativeNdefClient = Ndef.get(tag);

        if (nativeNdefClient == null) {
            return null;
        }

        // The message cached when the tag was discovered; it may be null.
        NdefMessage cachedNdefMessage = nativeNdefClient.getCachedNdefMessage();

        IsoDepConnection isoDepConnection = NfcUtils.getIsoDepConnection(tag);

        // With both ISO-DEP and a cached message, the Type 4 client is seeded with the cached
        // bytes; otherwise the native Ndef wrapper is used.
        if(isoDepConnection != null && cachedNdefMessage != null) {

            TapkeyExtendedIso7816Client overrideIso7816Client =
                    new TapkeyExtendedIso7816Client(isoDepConnection, true);

            return new Type4NdefTagClient(overrideIso7816Client, cachedNdefMessage.toByteArray());
        } else {
            return getNdefConnection(nativeNdefClient, tag.getId());
        }
    }

    /**
     * Wrap the given <code>Ndef</code> object by a <code>NdefConnection</code>.
     *
     * @param nfcTechnology The NFC Ndef object to wrap.
     * @param tagId The ID of the NFC tag that is connected with the <code>Ndef</code> object.
     * @return The wrapping <code>NdefConnection</code>.
     */
    public static NdefConnection getNdefConnection(final Ndef nfcTechnology, final byte[] tagId) {

        return new NdefConnection() {
            @Override
            public void close() throws IOException {
                nfcTechnology.close();
            }

            @Override
            public void connect() throws IOException {
                nfcTechnology.connect();
            }

            @Override
            public String describe() {
                return "Ndef(" + CodecUtils.toHex(tagId) + ";" + nfcTechnology + ")";
            }

            @Override
            public byte[] getCachedNdefMessage() {
                // Any failure is rethrown unchecked because this method declares no checked
                // exceptions.
                try {
                    NdefMessage ndefMessage = nfcTechnology.getCachedNdefMessage();
                    return ndefMessage == null ? null : ndefMessage.toByteArray();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public int getMaxSize() {
                return nfcTechnology.getMaxSize();
            }

            @Override
            public byte[] getNdefMessage() throws IOException {
                try {
                    NdefMessage ndefMessage = nfcTechnology.getNdefMessage();
                    return ndefMessage == null ? null : ndefMessage.toByteArray();
                } catch (FormatException e) {
                    throw new IOException(e);
                }
            }

            @Override
            public void writeNdefMessage(byte[] bytes) throws IOException {
                try {
                    // Constructing the message parses the bytes; malformed input surfaces as
                    // IOException.
                    nfcTechnology.writeNdefMessage(new NdefMessage(bytes));
                } catch (FormatException e) {
                    throw new IOException(e);
                }
            }

        };
    }

    /**
     * Try to get the <code>NdefConnection</code> for the given <code>TkTag</code>.
     * @param tag The tag to get the <code>NdefConnection</code> for.
     * @return A new <code>NdefConnection</code> if the tag supports it, an unconnected dummy <code>NdefConnection</code> otherwise.
     */
    public static NdefConnection getNdefConnection(TkTag tag) {

        // Unlike the Tag overload this never returns null, so a TkTag intent always yields a
        // connection.
        NdefConnection tech = (NdefConnection) getTechnology(tag, 6);
        if (tech != null)
            return tech;

        return new NdefConnection() {
            @Override
            public void close() {
            }

            @Override
            public void connect() throws TagLostException {
                throw new TagLostException();
            }

            @Override
            public String describe() {
                return "[TkTag not found substitute]";
            }

            @Override
            public byte[] getCachedNdefMessage() {
                return null;
            }

            @Override
            public int getMaxSize() {
                return 0;
            }

            @Override
            public byte[] getNdefMessage() throws TagLostException {
                throw new TagLostException();
            }

            @Override
            public void writeNdefMessage(byte[] data) throws TagLostException {
                throw new TagLostException();
            }
        };


    }

    /**
     * Skips the cached-message path and always wraps the native Ndef technology.
     */
    public static NdefConnection getNdefConnectionFromNativeNdef(Tag tag) {

        Ndef ndefTech = Ndef.get(tag);
        if (ndefTech == null) {
            return null;
        }

        return getNdefConnection(ndefTech, tag.getId());
    }

    /**
     * Get the presentation of the UID for a tag.
     *
     * @param uid UID of the tag
     * @deprecated Use {@link Utils#getReadableUid(byte[])} instead.
     */
    @Deprecated
    public static String getReadableUid(byte[] uid) {
        return Utils.getReadableUid(uid);
    }

    /**
     * Only native tags are read; a TkTag intent returns null.
     */
    public static byte[] getTagId(Intent intent) {
        Tag tagObject = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tagObject != null)
            return tagObject.getId();
        return null;
    }

    private static Object getTechnology(TkTag tag, int technology) {
        for (Func2<TkTag, Integer, Object, RuntimeException> technologyResolver : technologyResolvers) {
            Object result = technologyResolver.invoke(tag, technology);
            if (result != null)
                return result;
        }
        return null;
    }

    public static TransportChannel getTransportMode(Intent nfcIntent) {
        if (nfcIntent == null) {
            return null;
        }

        Object nfcTagObj = nfcIntent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        // instanceof also rejects a missing extra.
        if (nfcTagObj instanceof Tag) {
            return TransportChannel.NFC_RW;
        }

        Object nfcTkTagObj = nfcIntent.getParcelableExtra(TkTag.EXTRA_TK_TAG);
        if (nfcTkTagObj instanceof TkTag) {
            return TransportChannel.NFC_HCE;
        }

        return null;
    }

    public static boolean isNfcIntent(Intent intent) {
        return getNdefConnection(intent) != null;
    }
}

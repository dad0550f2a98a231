package net.dalsalix.mc.nfc;

import android.os.Parcelable;

/**
 * A tag that reaches the app by other means than Android's own NFC Tag (an intent carries it under
 * EXTRA_TK_TAG); NfcUtils gets its connections from the registered technology resolvers.
 */
public interface TkTag extends Parcelable {

    String EXTRA_TK_TAG = "net.dalsalix.mc.nfc.extra.TK_TAG";

    byte[] getId();
}

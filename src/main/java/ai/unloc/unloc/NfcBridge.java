/*
 * Carries URLs read from NFC tags to Dart and answers NFC capability queries. A method channel
 * handles a "ready" signal and three queries, and an event channel streams URLs to a single
 * listener. A URL that arrives before "ready" is held in one pending slot and sent when "ready"
 * comes, so only the latest such URL survives. URLs are emitted only while a listener is attached.
 */
package ai.unloc.unloc;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class NfcBridge implements EventChannel.StreamHandler {
    private static final String TAG = "NfcBridge";
    private static final String NFC_EVENT_CHANNEL = "ai.unloc.nfc-event";
    private static final String NFC_METHOD_CHANNEL = "ai.unloc.nfc";
    private boolean verbose = true;
    private EventChannel.EventSink mEventSink = null;

    /**
     * One-slot buffer: a second tag read before "ready" replaces the first pending URL.
     */
    private boolean isReady = false;
    private String pendingUrl = null;

    public NfcBridge(BinaryMessenger binaryMessenger, final Application application) {
        MethodChannel nfcMethodChannel = new MethodChannel(binaryMessenger, NFC_METHOD_CHANNEL);
        nfcMethodChannel.setMethodCallHandler(new MethodChannel.MethodCallHandler() {
            @Override
            public void onMethodCall(@NonNull MethodCall methodCall, @NonNull MethodChannel.Result result) {
                String logStr = "Method: " + methodCall.method;
                if (methodCall.method.equals("ready")) {
                    onReady();
                    result.success(null);
                } else if (methodCall.method.equals("isNfcSupportedAndEnabled")) {
                    // True only when the device has an NFC adapter and it is switched on; a device
                    // with no adapter gives false.
                    NfcManager manager = (NfcManager) application.getSystemService(Context.NFC_SERVICE);
                    NfcAdapter adapter = manager.getDefaultAdapter();
                    result.success(adapter != null && adapter.isEnabled());
                } else if (methodCall.method.equals("isNativeNfcPopupAvailable")) {
                    // The native popup is reported as unavailable, and a request to show it is
                    // answered at once by pushing "canceled" on the event stream.
                    result.success(false);
                } else if (methodCall.method.equals("showNativeNfcPopup")) {
                    mEventSink.success("canceled");
                    result.success(null);
                } else {
                    result.notImplemented();
                }
            }
        });

        EventChannel nfcEChannel = new EventChannel(binaryMessenger, NFC_EVENT_CHANNEL);
        nfcEChannel.setStreamHandler(this);
    }

    private void onReady() {
        isReady = true;
        // The slot is cleared after the send attempt; sendUrl does nothing when no sink is
        // attached, so the pending URL is not kept in that case.
        if (pendingUrl != null) {
            sendUrl(pendingUrl);
            pendingUrl = null;
        }
    }

    private void sendUrl(String url) {
        // Null or empty URLs, and any URL while no listener is attached, are skipped without
        // error.
        if (url != null && url.length() > 0) {
            if (mEventSink != null) {
                mEventSink.success(url);
            }
        }
    }

    @Override
    public void onCancel(Object o) {
        // Clearing the sink turns later sends into no-ops until onListen sets a new one.
        mEventSink = null;
    }

    public void onIntent(Intent intent){
        if(intent == null || NfcAdapter.ACTION_NDEF_DISCOVERED != intent.getAction()){
            return;
        }

        NdefMessage[] msgs = null;
        // Parse NFC
        Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (rawMsgs == null) {
            return;
        }

        if (rawMsgs != null) {
            // Each parcelable extra is cast to NdefMessage.
            msgs = new NdefMessage[rawMsgs.length];
            for (int i = 0; i < rawMsgs.length; i++) {
                msgs[i] = (NdefMessage) rawMsgs[i];
                int size = msgs[i].toByteArray().length;
            }
        }

        if (msgs != null) {
            // Only the first record of the first message is used; an empty message array or record
            // list throws, and the catch then drops the tag.
            try {
                NdefRecord rec0 = msgs[0].getRecords()[0];
                String uri = rec0.toUri().toString();
                // Before "ready", the URL goes into the pending slot, overwriting any earlier one.
                if (isReady) {
                    sendUrl(uri);
                } else {
                    pendingUrl = uri;
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onListen(Object o, final EventChannel.EventSink eventSink) {
        // A URL sent while ready but before this call is not buffered.
        mEventSink = eventSink;
    }
}

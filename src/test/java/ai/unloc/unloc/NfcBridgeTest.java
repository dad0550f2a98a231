package ai.unloc.unloc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import ai.unloc.unloc.testing.DartSide;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNfcAdapter;

import io.flutter.embedding.android.FlutterFragmentActivity;

@RunWith(RobolectricTestRunner.class)
public class NfcBridgeTest {
    private FlutterFragmentActivity activity;
    private NfcBridge bridge;
    private DartSide dart;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FlutterFragmentActivity.class).setup().get();
        bridge = new NfcBridge(activity.getFlutterEngine().getDartExecutor().getBinaryMessenger(), activity.getApplication());
        bridge.onIntent(activity.getIntent());
        dart = new DartSide(activity.getFlutterEngine().getDartExecutor());
    }

    private static Intent tag(String uri) {
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
            .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{new NdefMessage(NdefRecord.createUri(uri))});
    }

    @Test
    public void tagScannedBeforeReadyArrivesOnReady() {
        List<Object> events = dart.listen("ai.unloc.nfc-event");
        bridge.onIntent(tag("https://example.com/k/1"));
        assertEquals(List.of(), events);
        assertTrue(dart.call("ai.unloc.nfc", "ready", null).done);
        assertEquals(List.of("https://example.com/k/1"), events);
        bridge.onIntent(tag("https://example.com/k/2"));
        bridge.onIntent(new Intent(Intent.ACTION_VIEW));
        assertEquals(List.of("https://example.com/k/1", "https://example.com/k/2"), events);
    }

    @Test
    public void nfcSupportedAndEnabledAnswersFromTheDevice() {
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(activity));
        nfc.setEnabled(true);
        assertEquals(true, dart.call("ai.unloc.nfc", "isNfcSupportedAndEnabled", null).value);
        nfc.setEnabled(false);
        assertEquals(false, dart.call("ai.unloc.nfc", "isNfcSupportedAndEnabled", null).value);
    }
}

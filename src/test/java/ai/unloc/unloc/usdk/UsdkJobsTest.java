package ai.unloc.unloc.usdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ai.unloc.unloc.testing.DartSide;
import ai.unloc.unloc.usdk.impl.UnknownUsdkVendorAdapter;
import ai.unloc.unloc.usdk.impl.UsdkVendorAdapterSwitch;
import ai.unloc.unloc.usdk_bridge.UsdkBridge;
import ai.unloc.unloc.usdk_bridge.UsdkMainBridge;
import ai.unloc.unloc.usdk_bridge.UsdkVendorAdapterBridgeReverse;
import ai.unloc.unloc.vendors.codelock.CodelockUsdkVendorAdapter;
import ai.unloc.unloc.vendors.virtual.VirtualUsdkVendorAdapter;

import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.flutter.embedding.engine.dart.DartExecutor;

/** The mainUsdk bridge's jobs, with Usdk joined to its adapters as MainActivity joins them. */
@RunWith(RobolectricTestRunner.class)
public class UsdkJobsTest {
    private static final String METHOD = "mainUsdk-usdkbridge-method";
    private DartSide dart;
    private List<Object> events;
    private List<Object> iplockEvents;

    @Before
    public void setUp() {
        DartExecutor messenger = new DartExecutor();
        dart = new DartSide(messenger);
        UsdkVendorAdapterBridgeReverse iplock = new UsdkVendorAdapterBridgeReverse(new UsdkBridge(messenger, "commonVendorAdapterIplock"));
        UsdkVendorAdapterBridgeReverse unknown = new UsdkVendorAdapterBridgeReverse(new UsdkBridge(messenger, "commonVendorAdapterUnknown"));
        UsdkVendorAdapterSwitch uvas = new UsdkVendorAdapterSwitch();
        uvas.setVendorAdapter(UsdkKey.Vendor.codelock, new CodelockUsdkVendorAdapter());
        uvas.setVendorAdapter(UsdkKey.Vendor.virtual, new VirtualUsdkVendorAdapter());
        uvas.setVendorAdapter(UsdkKey.Vendor.unknown, new UnknownUsdkVendorAdapter());
        uvas.setVendorAdapter(UsdkKey.Vendor.rco, iplock);
        uvas.setDefaultVendorAdapter(unknown);
        new UsdkMainBridge(new UsdkBridge(messenger, "mainUsdk"), new Usdk(uvas));
        events = dart.listen("mainUsdk-usdkbridge-event");
        iplockEvents = dart.listen("commonVendorAdapterIplock-usdkbridge-event");
    }

    static String payload(String vendor, String keyDataJson) {
        return "1|" + vendor + "||" + Base64.encodeToString(keyDataJson.getBytes(), Base64.NO_WRAP) + "|valid";
    }

    static JSONObject key(String id, String vendor, String keyDataJson) throws Exception {
        return new JSONObject().put("id", id).put("payload", payload(vendor, keyDataJson)).put("debugLabel", id);
    }

    private void send(String method, JSONObject args) {
        assertTrue(dart.call(METHOD, method, args.toString()).done);
    }

    /** Every state the key has shown so far, in order, as "status" or "status:errorCode". */
    private List<String> statuses(String keyId) throws Exception {
        List<String> out = new ArrayList<>();
        for (Object e : new ArrayList<>(events)) {
            JSONObject event = new JSONObject((String) e);
            if (!event.getString("name").equals("state")) continue;
            JSONObject ks = event.getJSONObject("data").getJSONObject("state").getJSONObject("keyStates").optJSONObject(keyId);
            if (ks != null) out.add(ks.getString("status") + (ks.has("errorCode") ? ":" + ks.getInt("errorCode") : ""));
        }
        return out;
    }

    private JSONObject lastEvent(String name) throws Exception {
        JSONObject found = null;
        for (Object e : new ArrayList<>(events)) {
            JSONObject event = new JSONObject((String) e);
            if (event.getString("name").equals(name)) found = event.getJSONObject("data");
        }
        return found;
    }

    private void runUntilStatus(String keyId, String status, long millis) {
        DartSide.runUntil(() -> {
            try {
                return statuses(keyId).contains(status);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, millis);
    }

    @Test
    public void unlockVirtualKeyGoesThroughUnlockingToCompleted() throws Exception {
        send("unlockKey", new JSONObject().put("key", key("k1", "virtual", "{}")));
        runUntilStatus("k1", "unlocked_completed", 10000);
        List<String> s = statuses("k1");
        assertTrue(s.toString(), s.indexOf("unlocking") >= 0);
        assertTrue(s.toString(), s.indexOf("unlocking") < s.indexOf("unlocked_successfully"));
        assertTrue(s.toString(), s.indexOf("unlocked_successfully") < s.indexOf("unlocked_completed"));
    }

    @Test
    public void detectVirtualKeyShowsDetectedStrength() throws Exception {
        JSONObject keys = new JSONObject().put("k2", key("k2", "virtual", "{}"));
        send("detectKeys", new JSONObject().put("keys", keys));
        runUntilStatus("k2", "detecting_detected", 5000);
        JSONObject ks = lastEvent("state").getJSONObject("state").getJSONObject("keyStates").getJSONObject("k2");
        assertEquals("detecting_detected", ks.getString("status"));
        assertTrue(ks.getDouble("detectedStrength") > 0);
    }

    @Test
    public void codelockUnlockAsksForKeyDataAndShowsTheCode() throws Exception {
        send("unlockKey", new JSONObject().put("key", key("k3", "codelock", "{}")));
        DartSide.runUntil(() -> events.toString().contains("requestForKeyDataJson"), 2000);
        JSONObject request = lastEvent("requestForKeyDataJson");
        send("requestForKeyDataJsonResponse", new JSONObject().put("requestId", request.getInt("requestId"))
                .put("key", key("k3", "codelock", "{\"manualLockCode\":\"4711\"}")));
        runUntilStatus("k3", "unlocked_completed", 2000);
        String shown = null;
        for (Object e : events) {
            JSONObject ks = new JSONObject((String) e).getJSONObject("data").optJSONObject("state");
            if (ks != null && ks.getJSONObject("keyStates").getJSONObject("k3").has("manualLockCode"))
                shown = ks.getJSONObject("keyStates").getJSONObject("k3").getString("manualLockCode");
        }
        assertEquals("4711", shown);
    }

    @Test
    public void keyDataReplyWithAnErrorFailsTheUnlock() throws Exception {
        send("unlockKey", new JSONObject().put("key", key("k4", "codelock", "{}")));
        DartSide.runUntil(() -> events.toString().contains("requestForKeyDataJson"), 2000);
        JSONObject request = lastEvent("requestForKeyDataJson");
        send("requestForKeyDataJsonResponse", new JSONObject().put("requestId", request.getInt("requestId"))
                .put("key", key("k4", "codelock", "{}")).put("error", "keyDataUnknownIssue"));
        runUntilStatus("k4", "unlocking_failed:9999", 2000);
        assertTrue(statuses("k4").toString(), statuses("k4").contains("unlocking_error:9999"));
    }

    @Test
    public void iplockKeyGoesToDartAndDartsTasksMoveTheState() throws Exception {
        send("unlockKey", new JSONObject().put("key", key("k5", "rco", "{}")));
        DartSide.runUntil(() -> !iplockEvents.isEmpty(), 2000);
        JSONObject started = new JSONObject((String) iplockEvents.get(0));
        assertEquals("startTasks", started.getString("name"));
        JSONObject tasks = started.getJSONObject("data").getJSONObject("tasks");
        JSONObject task = tasks.getJSONObject(tasks.keys().next());
        assertEquals("unlock", task.getString("command"));
        task.put("status", "success_completed");
        dart.call("commonVendorAdapterIplock-usdkbridge-method", "tasks",
                new JSONObject().put("tasks", new JSONObject().put(task.getString("uuid"), task)).toString());
        runUntilStatus("k5", "unlocked_completed", 2000);
        assertTrue(statuses("k5").toString(), statuses("k5").contains("unlocked_completed"));
    }

    @Test
    public void unknownVendorFailsWithUnknownVendor() throws Exception {
        send("unlockKey", new JSONObject().put("key", key("k6", "nosuchvendor", "{}")));
        runUntilStatus("k6", "unlocking_failed:9999", 2000);
        JSONObject ks = lastEvent("state").getJSONObject("state").getJSONObject("keyStates").getJSONObject("k6");
        assertEquals("unknownVendor", ks.getString("errorType"));
    }

    @Test
    public void cancelKeyStopsAVirtualUnlockAndCancelAllEndsADetect() throws Exception {
        send("config", new JSONObject().put("alwaysDetectDevices", true)
                .put("disableDetectionWhileOperatingLock", false).put("preconnectEnabled", false));
        send("unlockKey", new JSONObject().put("key", key("k7", "virtual", "{}")));
        send("cancelKey", new JSONObject().put("key", key("k7", "virtual", "{}")));
        runUntilStatus("k7", "canceled", 6000);
        assertTrue(statuses("k7").toString(), !statuses("k7").contains("unlocked_completed"));

        send("detectKeys", new JSONObject().put("keys", new JSONObject().put("k8", key("k8", "virtual", "{}"))));
        runUntilStatus("k8", "detecting_detected", 5000);
        send("cancelAllKeys", new JSONObject());
        runUntilStatus("k8", "canceled", 6000);
        assertTrue(statuses("k8").toString(), statuses("k8").contains("canceled"));
    }

    @Test
    public void preloadingSeveralKeysPreloadsEachAndUsdkTakesTheNextCommand() throws Exception {
        send("preloadKeys", new JSONObject().put("keys", new JSONObject()
                .put("c-1", key("c-1", "codelock", "{}")).put("c-2", key("c-2", "codelock", "{}"))));
        runUntilStatus("c-2", "preloaded", 2000);
        runUntilStatus("c-1", "preloaded", 2000);
        assertEquals("preloaded", statuses("c-1").get(statuses("c-1").size() - 1));
        send("unlockKey", new JSONObject().put("key", key("k9", "virtual", "{}")));
        runUntilStatus("k9", "unlocked_completed", 10000);
        assertTrue(statuses("k9").toString(), statuses("k9").contains("unlocked_completed"));
    }

    @Test
    public void cancelKeyEndsACodelockUnlockWaitingForKeyData() throws Exception {
        send("unlockKey", new JSONObject().put("key", key("k10", "codelock", "{}")));
        DartSide.runUntil(() -> events.toString().contains("requestForKeyDataJson"), 2000);
        send("cancelKey", new JSONObject().put("key", key("k10", "codelock", "{}")));
        runUntilStatus("k10", "canceled", 2000);
        List<String> s = statuses("k10");
        assertEquals(s.toString(), "canceled", s.get(s.size() - 1));
    }
}

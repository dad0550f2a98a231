package ai.unloc.unloc.start;

import static org.robolectric.Shadows.shadowOf;

import ai.unloc.unloc.MainActivity;
import ai.unloc.unloc.testing.AndroidKeyStoreStandIn;
import ai.unloc.unloc.testing.LockDevice;
import ai.unloc.unloc.testing.Locks;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

/**
 * The start: runs MainActivity under Robolectric, as Android would start it, with the Flutter
 * stand-in, and plays the Dart side from a script file, printing every reply and event that comes
 * back. The script's format is in the README. It is run by the README's start command, not by the
 * tests, and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final Pattern B64 = Pattern.compile("b64'([^']*)'");
    public static void main(String[] args) throws Exception {
        // The script runs in Robolectric's sandbox, which loads this class anew: hand the file on by name.
        System.setProperty("start.script", Paths.get(args[0]).toAbsolutePath().toString());
        for (Failure failure : new JUnitCore().run(Request.method(Start.class, "run")).getFailures()) {
            System.out.println("failed: " + failure.getTrace());
        }
        System.exit(0);
    }

    private final List<String[]> answers = new ArrayList<>();
    private DartExecutor dart;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LockDevice.enableBluetooth(app);
        AndroidKeyStoreStandIn.install();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).setClassName(app, MainActivity.class.getName())).setup();
        dart = controller.get().getFlutterEngine().getDartExecutor();
        String script = new String(Files.readAllBytes(Paths.get(System.getProperty("start.script"))));
        for (String line : script.split("\n")) {
            line = expand(line.trim());
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] w = line.split("\\s+", 4);
            System.out.println("> " + line);
            switch (w[0]) {
                case "listen": listen(w[1]); break;
                case "call": call(w[1], w[2], w.length > 3 ? new JSONTokener(w[3]).nextValue() : null); break;
                case "send": call(w[1], w[2], w.length > 3 ? w[3] : null); break;
                case "answer": answers.add(line.split("\\s+", 4)); break;
                case "wait": run(Long.parseLong(w[1])); break;
                case "intent": controller.newIntent(intent(w[1], w[2])); break;
                case "lock": Locks.create(app, w[1], w[2]); break;
                default: System.out.println("unknown command: " + w[0]);
            }
        }
        run(100);
    }

    private static String expand(String line) {
        Matcher m = B64.matcher(line);
        StringBuffer out = new StringBuffer();
        while (m.find()) m.appendReplacement(out, Base64.encodeToString(m.group(1).getBytes(), Base64.NO_WRAP));
        return m.appendTail(out).toString();
    }

    private void call(String channel, String method, Object arguments) {
        dart.invokeMethod(channel, method, plain(arguments), new MethodChannel.Result() {
            @Override public void success(Object result) { System.out.println("reply " + channel + " " + method + ": " + result); }
            @Override public void error(String code, String message, Object details) { System.out.println("reply " + channel + " " + method + ": error " + code + " " + message); }
            @Override public void notImplemented() { System.out.println("reply " + channel + " " + method + ": not implemented"); }
        });
    }

    private void listen(String channel) {
        boolean served = dart.listen(channel, null, new EventChannel.EventSink() {
            @Override public void success(Object event) { onEvent(channel, event); }
            @Override public void error(String code, String message, Object details) { System.out.println("event " + channel + ": error " + code + " " + message); }
            @Override public void endOfStream() { System.out.println("event " + channel + ": end"); }
        });
        if (!served) System.out.println("nothing serves " + channel);
    }

    /**
     * Prints the event and, for a usdk bridge event named in an answer line, posts that answer to
     * the main looper, so it arrives on a later turn, as Dart's reply does.
     */
    private void onEvent(String channel, Object event) {
        JSONObject json = null;
        try {
            if (event instanceof String && ((String) event).startsWith("{")) json = new JSONObject((String) event);
        } catch (org.json.JSONException e) {
            // not a usdk bridge event
        }
        System.out.println("event " + channel + ": " + (json != null && "state".equals(json.optString("name")) ? states(json) : event));
        for (String[] a : answers) {
            if (json == null || !a[1].equals(json.optString("name"))) continue;
            JSONObject data = json.optJSONObject("data");
            String reply = a[3].replace("$requestId", String.valueOf(data.opt("requestId")));
            new Handler(Looper.getMainLooper()).post(() -> call(channel.replace("-event", "-method"), a[2], reply));
        }
    }

    /** A usdk state event in one line: each key's id, status and what else it shows. */
    private static String states(JSONObject event) {
        StringBuilder out = new StringBuilder("state");
        JSONObject keyStates = event.optJSONObject("data").optJSONObject("state").optJSONObject("keyStates");
        for (String id : (Iterable<String>) keyStates::keys) {
            JSONObject ks = keyStates.optJSONObject(id);
            out.append(" | ").append(id).append(": ").append(ks.optString("status"));
            for (String field : (Iterable<String>) ks::keys) {
                if (!field.equals("status") && !field.equals("key") && !field.equals("debugTasks")) out.append(' ').append(field).append('=').append(ks.opt(field));
            }
        }
        return out.toString();
    }

    private static Intent intent(String kind, String uri) {
        if (kind.equals("nfc")) {
            return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
                    new NdefMessage[]{new NdefMessage(NdefRecord.createUri(uri))});
        }
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    /** Runs the main looper and the clock for the given time, letting other threads work too. */
    private static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** JSON values as the Flutter codec hands them over: objects as maps, arrays as lists. */
    private static Object plain(Object value) {
        if (value instanceof JSONObject) {
            java.util.Map<String, Object> map = new java.util.HashMap<>();
            JSONObject o = (JSONObject) value;
            for (String k : (Iterable<String>) o::keys) map.put(k, plain(o.opt(k)));
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) list.add(plain(((JSONArray) value).opt(i)));
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}

/*
 * Connects a Flutter engine to native code through two channels named from the prefix. Method
 * calls from Dart carry a JSON string, which is parsed into a map and passed with the method name
 * to the registered delegate. Outgoing events are wrapped with their name, serialized to JSON and
 * pushed through the event sink while a Dart listener is attached.
 */
package ai.unloc.unloc.usdk_bridge;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class UsdkBridge implements EventChannel.StreamHandler {

    private static final String TAG = UsdkBridge.class.getSimpleName();
    private final boolean verbose = false;
    private final boolean verboseJson = false;

    private String prefix;

    private EventChannel.EventSink mEventSink;

    private Looper mainLooper = Looper.getMainLooper();

    /**
     * Converts recursively: JSONObject.NULL becomes null and nested objects become maps. Other
     * values, arrays included, are stored as returned by get.
     */
    private static Map<String, Object> JSONObjectToMap(JSONObject json) throws JSONException {
        Map<String, Object> retMap = new HashMap<String, Object>();
        Iterator<String> keysItr = json.keys();
        while (keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = json.get(key);

            if (value != null) {
                if (JSONObject.NULL.equals(value)) {
                    value = null;
                } else if (value instanceof JSONObject) {
                    value = JSONObjectToMap((JSONObject) value);
                }
            }

            retMap.put(key, value);
        }
        return retMap;
    }

    public UsdkBridge(BinaryMessenger messenger, String prefix) {
        this.prefix = prefix;

        MethodChannel methodChannel = new MethodChannel(messenger, this.prefix+"-usdkbridge-method");
        methodChannel.setMethodCallHandler(new MethodChannel.MethodCallHandler() {
            @Override
            public void onMethodCall(@NotNull MethodCall call, @NotNull MethodChannel.Result result) {
                String method = call.method;

                Map<String, Object> arguments = new HashMap<>();
                String argsString = call.arguments();
                // Arguments that are not valid JSON leave the map empty rather than failing the
                // call.
                try {
                    JSONObject json = new JSONObject(argsString);
                    arguments = JSONObjectToMap(json);
                } catch (JSONException ignored) {
                }

                if(onEventDelegate != null) {
                    onEventDelegate.onEvent(method, arguments);
                }
                // The call is answered with success whether or not a delegate handled it.
                result.success(null);

            }
        });

        EventChannel eventChannel = new EventChannel(messenger, this.prefix+"-usdkbridge-event");
        eventChannel.setStreamHandler(this);
    }

    private Delegate onEventDelegate;

    public interface Delegate {
        void onEvent(String name, Map<String, Object> data);
    }

    @Override
    public void onCancel(Object arguments) {
        // With the sink cleared, sendEvent drops events without notice until the next onListen.
        mEventSink = null;
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        mEventSink = events;
    }

    public void sendEvent(final String name, final Map<String, Object> data){
        // When called off the main looper, the method re-posts itself there and returns at once,
        // so the sink is only used on the main thread.
        if(Looper.myLooper() != mainLooper) {
            new Handler(mainLooper).post(new Runnable() {
                @Override
                public void run() {
                    sendEvent(name, data);
                }
            });
            return;
        }

        Map<String, Object> full_data = new HashMap<>();
        full_data.put("name", name);
        full_data.put("data", data);

        // For name "x" and data {a=1}, the string sent is a JSON object with a name field "x" and
        // a data field {"a":1}.
        JSONObject json = new JSONObject(full_data);

        if (mEventSink != null) {
            mEventSink.success(json.toString());
        }
    }

    public void setOnEvent(Delegate _onEventDelegate) {
        onEventDelegate = _onEventDelegate;
    }
}

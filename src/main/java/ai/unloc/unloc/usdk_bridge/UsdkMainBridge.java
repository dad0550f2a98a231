/*
 * Connects a Usdk instance to a UsdkBridge in both directions. The constructor routes the bridge's
 * events to onEvent and registers listeners on the SDK. SDK state changes, detected devices and
 * key-data requests go out as bridge events carrying serialized maps, while incoming events are
 * decoded into calls on the SDK. Key-data requests make a round trip: the requestId sent out comes
 * back in the matching Response event, and onEvent passes it unchanged to the SDK's response
 * method.
 */
package ai.unloc.unloc.usdk_bridge;

import ai.unloc.unloc.usdk.Usdk;
import ai.unloc.unloc.usdk.UsdkErrorType;
import ai.unloc.unloc.usdk.UsdkKey;
import ai.unloc.unloc.usdk.UsdkState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UsdkMainBridge {
    private static final String TAG = "UsdkMainBridge";
    private final boolean verbose = false;

    private Usdk usdk;
    private Usdk.Subscription usdkSubscription;

    private UsdkBridge bridge;

    /**
     * bridge is assigned before any SDK listener is registered, so a callback that fires during
     * registration can already send through it.
     */
    public UsdkMainBridge(UsdkBridge bridge, Usdk usdk) {
        this.bridge = bridge;
        this.bridge.setOnEvent(new UsdkBridge.Delegate() {
            @Override
            public void onEvent(String eventName, Map<String, Object> data) {
                UsdkMainBridge.this.onEvent(eventName, data);
            }
        });
        this.usdk = usdk;
        usdkSubscription = usdk.listenForState(new Usdk.Listener() {
            @Override
            public void onState(UsdkState state) {
                // Each state change goes out as a state event whose payload wraps the serialized
                // state under a state entry, for example {state: {keyStates: {a: {...}}}}.
                final Map<String, Object> stateMap = UsdkBridgeSerializer.mapFromUsdkState(state);
                final Map<String, Object> dataMap = new HashMap<>();
                dataMap.put("state", stateMap);
                UsdkMainBridge.this.bridge.sendEvent("state", dataMap);
            }
        });
        this.usdk.setDeviceDetectedDelegate(new Usdk.DeviceDetectedDelegate() {
            @Override
            public void onDeviceDetected(String deviceId, Integer rssi) {
                final Map<String, Object> dataMap = new HashMap<>();
                // The device id is sent as "lockDetectionString". "rssi" is left out when null.
                dataMap.put("lockDetectionString", deviceId);
                if (rssi != null) {
                    dataMap.put("rssi", rssi);
                }
                UsdkMainBridge.this.bridge.sendEvent("detectedDevice", dataMap);
            }
        });
        this.usdk.setRequestKeyDataDelegate(new Usdk.RequestKeyDataDelegate() {
            @Override
            public void onRequestForKeyDataJson(int requestId, UsdkKey key) {
                // requestId travels with the key so that the requestForKeyDataJsonResponse event
                // can name which request it answers.
                final Map<String, Object> dataMap = new HashMap<>();
                dataMap.put("key", UsdkBridgeSerializer.mapFromUsdkKey(key));
                dataMap.put("requestId", requestId);
                UsdkMainBridge.this.bridge.sendEvent("requestForKeyDataJson", dataMap);
            }
        });
        this.usdk.setRequestKeyDataWithArgumentsDelegate(new Usdk.RequestKeyDataWithArgumentsDelegate() {
            @Override
            public void onRequestForKeyDataJsonWithArguments(int requestId, UsdkKey key, Map<String, Object> arguments) {
                final Map<String, Object> dataMap = new HashMap<>();
                // The arguments map is placed into the payload as given, without conversion,
                // beside the serialized key.
                dataMap.put("key", UsdkBridgeSerializer.mapFromUsdkKey(key));
                dataMap.put("arguments", arguments);
                dataMap.put("requestId", requestId);
                UsdkMainBridge.this.bridge.sendEvent("requestForKeyDataJsonWithArguments", dataMap);
            }
        });

    }

    /**
     * Dispatches on the event name; names not listed fall through the switch and are ignored. The
     * payload casts assume the shapes the serializer produces, and a missing required entry
     * throws.
     */
    private void onEvent(String eventName, Map<String, Object> data) {
        switch (eventName) {
            case "preloadKeys": {
                final List<UsdkKey> keys = new ArrayList<>();
                // keys arrives as a map whose entry names are never used; each value is decoded as
                // a key, and list order follows HashMap iteration. A missing keys entry throws
                // NullPointerException.
                final Map<String, Object> keysData = (Map<String, Object>)data.get("keys");
                for (var key: keysData.keySet()) {
                    keys.add(UsdkBridgeSerializer.usdkKeyFromMap((Map<String, Object>)keysData.get(key)));
                }
                usdk.preloadKeys(keys);
                break;
            }
            case "detectKeys": {
                final List<UsdkKey> keys = new ArrayList<>();
                final Map<String, Object> keysData = (Map<String, Object>)data.get("keys");
                for (var key: keysData.keySet()) {
                    keys.add(UsdkBridgeSerializer.usdkKeyFromMap((Map<String, Object>)keysData.get(key)));
                }
                usdk.detectKeys(keys);
                break;
            }
            case "unlockKey": {
                final UsdkKey key = UsdkBridgeSerializer.usdkKeyFromMap((Map<String, Object>)data.get("key"));
                usdk.unlockKey(key);
                break;
            }
            case "lockKey": {
                final UsdkKey key = UsdkBridgeSerializer.usdkKeyFromMap((Map<String, Object>)data.get("key"));
                usdk.lockKey(key);
                break;
            }
            case "cancelKey": {
                final UsdkKey key = UsdkBridgeSerializer.usdkKeyFromMap((Map<String, Object>)data.get("key"));
                usdk.cancelKey(key);
                break;
            }
            case "cancelAllKeys": {
                usdk.cancelAllKeys();
                break;
            }
            case "config": {
                // The whole payload is read as the config map, with the three flags at top level
                // rather than nested.
                final var config = UsdkBridgeSerializer.usdkConfigFromMap(data);
                usdk.sendConfig(config);
                break;
            }
            case "requestForKeyDataJsonResponse": {
                // requestId is unboxed to int, so a missing entry throws NullPointerException. key
                // and error are both optional and are passed on as null when absent; error is
                // decoded by exact constant name.
                final int requestId = (Integer)data.get("requestId");
                final Map<String, Object> rawKey = (Map<String, Object>)data.get("key");
                final UsdkKey key = (rawKey != null) ? UsdkBridgeSerializer.usdkKeyFromMap(rawKey) : null;
                final String rawError = (String)data.get("error");
                final UsdkErrorType error = (rawError)!= null ? UsdkErrorType.valueOf(rawError) : null;
                usdk.sendRequestKeyDataResponse(requestId, key, error);
                break;
            }
            case "requestForKeyDataJsonWithArgumentsResponse": {
                final int requestId = (Integer)data.get("requestId");
                final Map<String, Object> rawKey = (Map<String, Object>)data.get("key");
                final UsdkKey key = (rawKey != null) ? UsdkBridgeSerializer.usdkKeyFromMap(rawKey) : null;
                final String rawError = (String)data.get("error");
                final UsdkErrorType error = (rawError)!= null ? UsdkErrorType.valueOf(rawError) : null;
                usdk.sendRequestKeyDataWithArgumentsResponse(requestId, key, error);
                break;
            }

        }
    }
}

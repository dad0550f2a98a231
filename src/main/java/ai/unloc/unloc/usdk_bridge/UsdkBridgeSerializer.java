/*
 * Converts the SDK's config, key, key-state, state and task objects to and from nested
 * String-keyed maps of plain values, which is the form the bridge classes send with their events.
 * Each mapFrom method builds a fresh HashMap and nests keys and key states through the helpers.
 * Each fromMap method reads the same entry names back, casting to the exact boxed types. Optional
 * fields are left out when null rather than stored as null, and enums travel as strings.
 */
package ai.unloc.unloc.usdk_bridge;

import ai.unloc.unloc.usdk.UsdkConfig;
import ai.unloc.unloc.usdk.UsdkErrorType;
import ai.unloc.unloc.usdk.UsdkKey;
import ai.unloc.unloc.usdk.UsdkKeyState;
import ai.unloc.unloc.usdk.UsdkState;
import ai.unloc.unloc.usdk.impl.UsdkTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UsdkBridgeSerializer {
    /**
     * Always writes key and status, and calls name() on status, so both must be non-null. Every
     * other field is written only when non-null. The reader then sees a missing entry, which
     * map.get in _usdkKeyStateFromMap turns back into null.
     */
    private static Map<String, Object> _mapFromUsdkKeyState(UsdkKeyState e) {
        Map<String, Object> map = new HashMap<>();
        {
            map.put("key", UsdkBridgeSerializer.mapFromUsdkKey(e.key));
            map.put("status", e.status.name());
            if (e.fetching != null) {
                map.put("fetching", e.fetching);
            }
            if (e.detectedStrength != null) {
                map.put("detectedStrength", e.detectedStrength);
            }
            if (e.detectedRawRssi != null) {
                map.put("detectedRawRssi", e.detectedRawRssi);
            }
            if (e.detectionString != null) {
                map.put("detectionString", e.detectionString);
            }
            if (e.operationProgress != null) {
                map.put("operationProgress", e.operationProgress);
            }
            if (e.manualLockInstruction != null) {
                map.put("manualLockInstruction", e.manualLockInstruction);
            }
            if (e.manualLockCode != null) {
                map.put("manualLockCode", e.manualLockCode);
            }
            if (e.errorCode != null) {
                map.put("errorCode", e.errorCode);
            }
            if (e.errorType != null) {
                map.put("errorType", e.errorType.name());
            }
            if (e.errorMessage != null) {
                map.put("errorMessage", e.errorMessage);
            }
            if (e.metaBattery != null) {
                map.put("metaBattery", e.metaBattery);
            }
            if (e.metaFirmware != null) {
                map.put("metaFirmware", e.metaFirmware);
            }
            if (e.operationId != null) {
                map.put("operationId", e.operationId);
            }
            if (e.metaVendorForwardData != null) {
                map.put("metaVendorForwardData", e.metaVendorForwardData);
            }
            if (e.recentDevicesDetected != null) {
                map.put("recentDevicesDetected", e.recentDevicesDetected);
            }
            if (e.debugTasks != null) {
                map.put("debugTasks", e.debugTasks);
            }
            if (e.debugTaskHistory != null) {
                map.put("debugTaskHistory", e.debugTaskHistory);
            }
        }
        return map;
    }

    /**
     * Each cast needs the exact boxed type, so an entry holding a Long where Integer is expected,
     * or a Float where Double is expected, throws ClassCastException. key and status are required,
     * because usdkKeyFromMap reads from the nested map and valueOf rejects null. errorType is
     * converted only when present. Enum strings must match the constant names exactly, as name()
     * writes them.
     */
    private static UsdkKeyState _usdkKeyStateFromMap(Map<String, Object> m) {
        return new UsdkKeyState(
            usdkKeyFromMap((Map<String, Object>) m.get("key")),
            UsdkKeyState.Status.valueOf((String) m.get("status")),
            (Boolean) m.get("fetching"),
            (Double) m.get("detectedStrength"),
            (Integer) m.get("detectedRawRssi"),
            (String) m.get("detectionString"),
            (Double) m.get("operationProgress"),
            (String) m.get("manualLockInstruction"),
            (String) m.get("manualLockCode"),
            (Integer) m.get("errorCode"),
            (m.get("errorType") != null) ? UsdkErrorType.valueOf((String) m.get("errorType")) : null,
            (String) m.get("errorMessage"),
            (Double) m.get("metaBattery"),
            (String) m.get("metaFirmware"),
            (String) m.get("operationId"),
            (String) m.get("metaVendorForwardData"),
            (Integer) m.get("recentDevicesDetected"),
            (String) m.get("debugTasks"),
            (String) m.get("debugTaskHistory")
        );
    }

    /**
     * Writes all three flags unconditionally. This same map is the entire payload of a config
     * event, with no wrapping entry.
     */
    public static Map<String, Object> mapFromUsdkConfig(UsdkConfig e) {
        Map<String, Object> map = new HashMap<>();
        {
            map.put("alwaysDetectDevices", e.alwaysDetectDevices);
            map.put("disableDetectionWhileOperatingLock", e.disableDetectionWhileOperatingLock);
            map.put("preconnectEnabled", e.preconnectEnabled);
        }
        return map;
    }

    /**
     * Writes id, payload and debugLabel even when they are null, unlike the key-state fields.
     * HashMap accepts null values.
     */
    public static Map<String, Object> mapFromUsdkKey(UsdkKey e) {
        Map<String, Object> map = new HashMap<>();
        {
            map.put("id", e.id);
            map.put("payload", e.payload);
            map.put("debugLabel", e.debugLabel);
        }
        return map;
    }

    /**
     * Key states are keyed by key id, so states sharing an id collapse to the last one in
     * keyStates. For example, two states for id a and one for b produce a map with two entries.
     */
    public static Map<String, Object> mapFromUsdkState(UsdkState e) {
        Map<String, Object> map = new HashMap<>();
        {
            final Map<String, Object> keyStatesMap = new HashMap<>();
            for (var s: e.keyStates) {
                keyStatesMap.put(s.key.id, UsdkBridgeSerializer._mapFromUsdkKeyState(s));
            }
            map.put("keyStates", keyStatesMap);
        }
        return map;
    }

    /**
     * vendor, command, status and key are required, because toString and mapFromUsdkKey are called
     * on them. The data fields go into a nested map that holds only non-null entries, so an empty
     * Data still yields a data entry holding an empty map. Enums are written with toString and
     * read back with valueOf, which match as long as toString gives the constant name, as it does
     * by default for enums.
     */
    public static Map<String, Object> mapFromUsdkTask(UsdkTask e) {
        Map<String, Object> map = new HashMap<>();
        {
            map.put("uuid", e.uuid);
            map.put("vendor", e.vendor.toString());
            map.put("command", e.command.toString());
            map.put("status", e.status.toString());
            map.put("key", mapFromUsdkKey(e.key));
            Map<String, Object> dataMap = new HashMap<>();
            {
                UsdkTask.Data d = e.data;
                if (d.fetching != null) {
                    dataMap.put("fetching", d.fetching);
                }
                if (d.detectedStrength != null) {
                    dataMap.put("detectedStrength", d.detectedStrength);
                }
                if (d.detectedRawRssi != null) {
                    dataMap.put("detectedRawRssi", d.detectedRawRssi);
                }
                if (d.detectionString != null) {
                    dataMap.put("detectionString", d.detectionString);
                }
                if (d.operationProgress != null) {
                    dataMap.put("operationProgress", d.operationProgress);
                }
                if (d.manualLockInstruction != null) {
                    dataMap.put("manualLockInstruction", d.manualLockInstruction);
                }
                if (d.manualLockCode != null) {
                    dataMap.put("manualLockCode", d.manualLockCode);
                }
                if (d.errorCode != null) {
                    dataMap.put("errorCode", d.errorCode);
                }
                if (d.errorType != null) {
                    dataMap.put("errorType", d.errorType.toString());
                }
                if (d.errorMessage != null) {
                    dataMap.put("errorMessage", d.errorMessage);
                }
                if (d.metaBattery != null) {
                    dataMap.put("metaBattery", d.metaBattery);
                }
                if (d.metaFirmware != null) {
                    dataMap.put("metaFirmware", d.metaFirmware);
                }
                if (d.operationId != null) {
                    dataMap.put("operationId", d.operationId);
                }
                if (d.metaVendorForwardData != null) {
                    dataMap.put("metaVendorForwardData", d.metaVendorForwardData);
                }
                if (d.recentDevicesDetected != null) {
                    dataMap.put("recentDevicesDetected", d.recentDevicesDetected);
                }
            }
            map.put("data", dataMap);
        }
        return map;
    }

    /**
     * A missing flag comes back as null, since get returns null and casting null to Boolean
     * succeeds.
     */
    public static UsdkConfig usdkConfigFromMap(Map<String, Object> m) {
        return new UsdkConfig(
            (Boolean)(m.get("alwaysDetectDevices")),
            (Boolean)(m.get("disableDetectionWhileOperatingLock")),
            (Boolean)(m.get("preconnectEnabled"))
        );
    }

    /**
     * Any of the three fields may be missing and then becomes null, but m itself must be non-null.
     */
    public static UsdkKey usdkKeyFromMap(Map<String, Object> m) {
        return new UsdkKey(
            (String)(m.get("id")),
            (String)(m.get("payload")),
            (String)(m.get("debugLabel"))
        );
    }

    /**
     * Only the values of keyStates are read; the id keys are not compared with each state's own
     * key id. List order follows HashMap iteration, not the order in which the state was built. A
     * missing keyStates entry throws NullPointerException at keySet.
     */
    public static UsdkState usdkStateFromMap(Map<String, Object> m) {
        var keyStates = new ArrayList<UsdkKeyState>();
        {
            var ksm = ((Map<String, Object>) m.get("keyStates"));
            for (var k: ksm.keySet()) {
                var s = (Map<String, Object>) ksm.get(k);
                keyStates.add(_usdkKeyStateFromMap(s));
            }
        }
        return new UsdkState(keyStates);
    }

    /**
     * vendor, command, status and data must be present, because valueOf rejects null and the data
     * map is read from directly. uuid may be absent and then becomes null. Number fields must hold
     * exactly Double or Integer, as in _usdkKeyStateFromMap.
     */
    public static UsdkTask usdkTaskFromMap(Map<String, Object> m) {
        var vendor = UsdkKey.Vendor.valueOf((String)m.get("vendor"));
        var command = UsdkTask.Command.valueOf((String)m.get("command"));
        var status = UsdkTask.Status.valueOf((String)m.get("status"));
        var dataMap = (Map<String, Object>)m.get("data");
        var data = new UsdkTask.Data(
            (Boolean)dataMap.get("fetching"),
            (Double)dataMap.get("detectedStrength"),
            (Integer)dataMap.get("detectedRawRssi"),
            (String)dataMap.get("detectionString"),
            (Double)dataMap.get("operationProgress"),
            (String)dataMap.get("manualLockInstruction"),
            (String)dataMap.get("manualLockCode"),
            (Integer)dataMap.get("errorCode"),
            (dataMap.containsKey("errorType")) ? UsdkErrorType.valueOf((String)dataMap.get("errorType")) : null,
            (String)dataMap.get("errorMessage"),
            (Double)dataMap.get("metaBattery"),
            (String)dataMap.get("metaFirmware"),
            (String)dataMap.get("operationId"),
            (String)dataMap.get("metaVendorForwardData"),
            (Integer)dataMap.get("recentDevicesDetected")
        );
        var key = usdkKeyFromMap((Map<String, Object>)m.get("key"));
        return new UsdkTask(
            (String)m.get("uuid"),
            key,
            vendor,
            command,
            status,
            data
        );
    }
}

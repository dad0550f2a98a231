/*
 * Serves a UsdkVendorAdapter over a UsdkBridge. The constructor routes the bridge's events to
 * onEvent and initializes the adapter with a delegate, so each task list the adapter reports goes
 * out as a tasks event. Incoming startTasks and config events are decoded into calls on the
 * adapter. UsdkVendorAdapterBridgeReverse uses the same event names from the opposite side.
 */
package ai.unloc.unloc.usdk_bridge;

import ai.unloc.unloc.usdk.UsdkKey;
import ai.unloc.unloc.usdk.impl.UsdkTask;
import ai.unloc.unloc.usdk.impl.UsdkVendorAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UsdkVendorAdapterBridge {
    private static final String TAG = "UsdkVendorAdapterBridge";
    private final boolean verbose = false;

    private UsdkBridge bridge;
    private UsdkVendorAdapter vendorAdapter;

    public UsdkVendorAdapterBridge(UsdkBridge bridge, UsdkVendorAdapter vendorAdapter) {
        this.bridge = bridge;
        this.bridge.setOnEvent(new UsdkBridge.Delegate() {
            @Override
            public void onEvent(String eventName, Map<String, Object> data) {
                UsdkVendorAdapterBridge.this.onEvent(eventName, data);
            }
        });
        this.vendorAdapter = vendorAdapter;
        this.vendorAdapter.initialize(new UsdkVendorAdapter.Delegate() {
            @Override
            public void onTasksUpdated(List<UsdkTask> tasks) {
                // Tasks are keyed by uuid, so tasks sharing a uuid collapse to the last one. For
                // example, three tasks with distinct uuids give a tasks entry holding three maps.
                final Map<String, Object> tasksMap = new HashMap<>();
                for (var task: tasks) {
                    tasksMap.put(task.uuid, UsdkBridgeSerializer.mapFromUsdkTask(task));
                }
                final Map<String, Object> dataMap = new HashMap<>();
                dataMap.put("tasks", tasksMap);
                UsdkVendorAdapterBridge.this.bridge.sendEvent("tasks", dataMap);
            }

            @Override
            public void onDeviceDetected(String deviceId, Integer rssi) {
                throw new Error("Device detected not supported yet!");
            }

            @Override
            public void onRequestForKeyDataJson(int requestId, UsdkKey key) {
                throw new Error("Key data not supported yet!");
            }

            @Override
            public void onRequestForKeyDataJsonWithArguments(int requestId, UsdkKey key, Map<String, Object> data) {
                throw new Error("Key data with arguments not supported yet!");
            }
        });
    }

    private void onEvent(String eventName, Map<String, Object> data) {
        switch (eventName) {
            case "startTasks": {
                // Only the map's values are decoded, and the list order follows HashMap iteration
                // rather than the sender's order. A missing tasks entry throws
                // NullPointerException.
                final Map<String, Object> tasksData = (Map<String, Object>)data.get("tasks");
                final List<UsdkTask> tasks = new ArrayList<>();
                for (var taskId: tasksData.keySet()) {
                    tasks.add(UsdkBridgeSerializer.usdkTaskFromMap((Map<String, Object>)tasksData.get(taskId)));
                }
                vendorAdapter.startTasks(tasks);
                break;
            }
            case "config": {
                // The whole payload is read as the config, matching what the reverse side sends.
                final var config = UsdkBridgeSerializer.usdkConfigFromMap(data);
                vendorAdapter.sendConfig(config);
                break;
            }
            case "requestForKeyDataJsonResponse": {
                break;
            }
            case "requestForKeyDataJsonWithArgumentsResponse": {
                break;
            }

        }
    }
}

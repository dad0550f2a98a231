/*
 * Implements UsdkVendorAdapter by forwarding over a UsdkBridge instead of running tasks locally.
 * startTasks and sendConfig serialize their arguments into startTasks and config events. Incoming
 * tasks events are decoded and handed to the delegate given to initialize. initialize must be
 * called before the first tasks event arrives, because onEvent calls the delegate without a null
 * check.
 */
package ai.unloc.unloc.usdk_bridge;

import ai.unloc.unloc.usdk.UsdkConfig;
import ai.unloc.unloc.usdk.UsdkErrorType;
import ai.unloc.unloc.usdk.UsdkKey;
import ai.unloc.unloc.usdk.impl.UsdkTask;
import ai.unloc.unloc.usdk.impl.UsdkVendorAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UsdkVendorAdapterBridgeReverse implements UsdkVendorAdapter {
    private static final String TAG = "UsdkVendorAdapterBriRev";
    private final boolean verbose = false;

    private UsdkBridge bridge;
    private Delegate delegate;

    public UsdkVendorAdapterBridgeReverse(UsdkBridge bridge) {
        this.bridge = bridge;
        this.bridge.setOnEvent(new UsdkBridge.Delegate() {
            @Override
            public void onEvent(String eventName, Map<String, Object> data) {
                UsdkVendorAdapterBridgeReverse.this.onEvent(eventName, data);
            }
        });
    }

    private void onEvent(String eventName, Map<String, Object> data) {
        switch (eventName) {
            case "tasks": {
                // Decodes the tasks map by its values only, in HashMap iteration order, and
                // reports the whole list in a single onTasksUpdated call.
                final Map<String, Object> tasksData = (Map<String, Object>)data.get("tasks");
                final List<UsdkTask> tasks = new ArrayList<>();
                for (var taskId: tasksData.keySet()) {
                    tasks.add(UsdkBridgeSerializer.usdkTaskFromMap((Map<String, Object>)tasksData.get(taskId)));
                }
                delegate.onTasksUpdated(tasks);
                break;
            }
            case "deviceDetected": {
                throw new Error("Device detected not supported yet!");
            }
            case "requestForKeyDataJson": {
                throw new Error("Key data not supported yet!");
            }
            case "requestForKeyDataJsonWithArguments": {
                throw new Error("Key data with arguments not supported yet!");
            }
        }
    }



    @Override
    public void initialize(Delegate delegate) {
        // Only stores the delegate that onEvent reports task lists to; nothing is sent over the
        // bridge here.
        this.delegate = delegate;
    }

    @Override
    public void sendConfig(UsdkConfig config) {
        // The config map is sent as the entire event payload, which is how the receiving side
        // reads it.
        final var configMap = UsdkBridgeSerializer.mapFromUsdkConfig(config);
        bridge.sendEvent("config", configMap);
    }

    @Override
    public void sendRequestKeyDataResponse(int requestId, UsdkKey key, UsdkErrorType error) {
        throw new Error("Key data not supported yet!");
    }

    @Override
    public void sendRequestKeyDataWithArgumentsResponse(int requestId, UsdkKey key, UsdkErrorType error) {
        throw new Error("Key data with arguments not supported yet!");
    }

    @Override
    public void startTasks(List<UsdkTask> tasks) {
        // Tasks are keyed by uuid, the form the receiving startTasks handler decodes, so tasks
        // with the same uuid collapse to the last one.
        final var tasksMap = new HashMap<String, Object>();
        for (var task: tasks) {
            tasksMap.put(task.uuid, UsdkBridgeSerializer.mapFromUsdkTask(task));
        }
        final var dataMap = new HashMap<String, Object>();
        dataMap.put("tasks", tasksMap);
        bridge.sendEvent("startTasks", dataMap);
    }
}

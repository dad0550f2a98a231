/*
 * Routes adapter calls to per-vendor adapters and funnels their events back to one delegate.
 * Key-data responses pick an adapter from the vendor parsed out of the key, falling back to the
 * default adapter. Config goes to every registered adapter, and task lists are split into
 * per-vendor batches. Each registered adapter is initialized with an internal delegate that
 * forwards to whatever delegate initialize set, so adapters can be registered before or after
 * initialize.
 */
package ai.unloc.unloc.usdk.impl;

import ai.unloc.unloc.usdk.UsdkConfig;
import ai.unloc.unloc.usdk.UsdkErrorType;
import ai.unloc.unloc.usdk.UsdkKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UsdkVendorAdapterSwitch implements UsdkVendorAdapter {
    private static final String TAG = UsdkVendorAdapterSwitch.class.getSimpleName();

    //
    // Switches
    //

    private final Map<UsdkKey.Vendor, UsdkVendorAdapter> vendorAdapterMap = new HashMap<>();
    private UsdkVendorAdapter defaultVendorAdapter;

    /**
     * Looks up the key's vendor in the map. Vendors with no entry go to the default adapter, which
     * is null until setDefaultVendorAdapter runs.
     */
    public UsdkVendorAdapter _vendorAdapterForKey(UsdkKey key) {
        UsdkKey.Vendor vendor = UsdkKeyParser.parseVendorEnum(key);
        if(vendorAdapterMap.containsKey(vendor)) {
            return vendorAdapterMap.get(vendor);
        } else return defaultVendorAdapter;
    }

    public UsdkVendorAdapterSwitch () {

    }

    //
    // UsdkVendorAdapter
    //

    private UsdkVendorAdapter.Delegate delegate;

    @Override
    public void initialize(Delegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void sendConfig(UsdkConfig config) {
        for(UsdkVendorAdapter adapter : vendorAdapterMap.values()) {
            adapter.sendConfig(config);
        }
        if(defaultVendorAdapter != null) {
            defaultVendorAdapter.sendConfig(config);
        }
    }

    @Override
    public void sendRequestKeyDataResponse(int requestId, UsdkKey key, UsdkErrorType error) {
        _vendorAdapterForKey(key).sendRequestKeyDataResponse(requestId, key, error);
    }

    @Override
    public void sendRequestKeyDataWithArgumentsResponse(int requestId, UsdkKey key, UsdkErrorType error) {
        _vendorAdapterForKey(key).sendRequestKeyDataWithArgumentsResponse(requestId, key, error);
    }

    @Override
    public void startTasks(List<UsdkTask> tasks) {
        String.format("startTasks: %d tasks", tasks.size());

        List<UsdkTask> unsortedTasks = new ArrayList<>();
        unsortedTasks.addAll(tasks);

        // Each pass takes the first ungrouped task and collects every task in the original list
        // with the same vendor, keeping their order. It removes them from the pending copy, so the
        // loop ends once each vendor has been sent one batch. For vendors A, B, A, the adapter for
        // the first A task gets [A1, A2], then B's adapter gets [B1]. An empty list sends nothing.
        while(!unsortedTasks.isEmpty()) {
            UsdkKey key = unsortedTasks.get(0).key;
            UsdkKey.Vendor vendor = unsortedTasks.get(0).vendor;

            // The adapter is chosen from the first task's key, while the batch is built by
            // comparing each task's vendor field.
            UsdkVendorAdapter adapter = _vendorAdapterForKey(key);

            List<UsdkTask> tasksGroup = new ArrayList<>();
            for(UsdkTask task : tasks) {
                if(task.vendor == vendor) {
                    tasksGroup.add(task);
                    unsortedTasks.remove(task);
                }
            }

            adapter.startTasks(tasksGroup);
        }
    }

    //
    // Configuration
    //

    public void setDefaultVendorAdapter(UsdkVendorAdapter _defaultVendorAdapter) {
        defaultVendorAdapter = _defaultVendorAdapter;
        // Registering wires the adapter's events into switchDelegate straight away.
        defaultVendorAdapter.initialize(switchDelegate);
    }

    public void setVendorAdapter(UsdkKey.Vendor vendor, UsdkVendorAdapter adapter){
        // A second adapter for the same vendor replaces the first in the map.
        vendorAdapterMap.put(vendor, adapter);
        adapter.initialize(switchDelegate);
    }

    //
    // Delegate
    //

    // Incoming event switch

    private final Delegate switchDelegate = new Delegate() {

        // Reads the delegate field when each event arrives, so events reach whichever delegate
        // initialize set most recently.
        @Override
        public void onDeviceDetected(String deviceIdentifier, Integer rssi) {
            delegate.onDeviceDetected(deviceIdentifier, rssi);
        }

        @Override
        public void onRequestForKeyDataJson(int requestId, UsdkKey key) {
            delegate.onRequestForKeyDataJson(requestId, key);
        }

        @Override
        public void onRequestForKeyDataJsonWithArguments(int requestId, UsdkKey key, Map<String, Object> arguments) {
            delegate.onRequestForKeyDataJsonWithArguments(requestId, key, arguments);

        }

        @Override
        public void onTasksUpdated(List<UsdkTask> tasks) {
            delegate.onTasksUpdated(tasks);
        }
    };
}

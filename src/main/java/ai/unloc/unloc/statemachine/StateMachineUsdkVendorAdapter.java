/*
 * Runs lock, unlock, detect, preload and cancel tasks for one BLE vendor. It pairs a BLE scanner
 * with per-key state machines that subclasses build. startTasks queues tasks, and processTasks
 * then cancels superseded work, advances pending tasks and starts at most one lock or unlock
 * operation (the operator task). It also reports to the delegate, drops completed tasks and turns
 * scanning on or off depending on whether work remains. Scan and state machine callbacks feed
 * RSSI, battery, progress and outcomes back into tasks and re-run processTasks, and key data
 * requests carry incrementing ids so stale responses are dropped. initialize must supply the
 * delegate first, because every other entry point calls it.
 */
package ai.unloc.unloc.statemachine;

import ai.unloc.unloc.bluetooth.Ble;
import ai.unloc.unloc.statemachine.events.StateMachineVendorKeyArgumentsEvent;
import ai.unloc.unloc.statemachine.special.StateMachineDoneState;
import ai.unloc.unloc.usdk.NamedRunnable;
import ai.unloc.unloc.usdk.UsdkConfig;
import ai.unloc.unloc.usdk.UsdkErrorType;
import ai.unloc.unloc.usdk.UsdkKey;
import ai.unloc.unloc.usdk.impl.UsdkKeyParser;
import ai.unloc.unloc.usdk.impl.UsdkTask;
import ai.unloc.unloc.usdk.impl.UsdkVendorAdapter;

import android.os.Looper;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Subclasses supply the vendor specifics through the abstract hooks below. This base class owns
 * the task queue, the scanning and the state machine lifecycle.
 */
public abstract class StateMachineUsdkVendorAdapter implements UsdkVendorAdapter {
    private static final String TAG = "StateMachineUsdk";

    private final String name;
    private final Looper looper;
    private final Ble ble;

    /**
     * Set by initialize. Every later callback and entry point reports through it.
     */
    private UsdkVendorAdapter.Delegate delegate = null;

    /**
     * Kept in submission order, with newer tasks at the end. processTasks relies on this order to
     * decide which task supersedes which.
     */
    private List<UsdkTask> tasks = new ArrayList<>(100); // only tasks that still need to run

    /**
     * Mirrors whether a scan has been started, so processTasks calls startDetector or stopDetector
     * only when the wanted state changes.
     */
    private boolean isDetecting = false;

    /**
     * Maps a key id to the BLE device id it was last seen on. deviceDetected fills it and
     * deviceDetectedTimeout clears it, and initializeStateMachine reads it to seed a new machine.
     */
    private HashMap<String, String> keyIdToDeviceIdMap = new HashMap<>();

    /**
     * The lock or unlock task whose state machine is currently operating, or null. Only one exists
     * at a time, and processTasks starts a new one only while this is null.
     */
    private UsdkTask operatorTask = null;
    private StateMachine operatorStateMachine;

    /**
     * Ids of the outstanding key data requests. A response is accepted only when its id equals the
     * current value, so incrementing the counter invalidates any response still in flight.
     */
    private int operatorRequestForKeyDataJsonId = 0;
    private int operatorRequestForKeyDataJsonWithArgumentsId = 0;
    /**
     * Reset by startOperate and set by the success callback. onDone uses it to tell a failed run
     * from a successful one.
     */
    private boolean operatorSucceeded = false;

    /**
     * Replaced by sendConfig. processTasks reads alwaysDetectDevices from it to decide whether to
     * keep scanning with no tasks.
     */
    private UsdkConfig config = new UsdkConfig(false, false, false);

    public StateMachineUsdkVendorAdapter(String name,
                                         Looper looper,
                                         Ble ble) {
        this.name = name;
        this.ble = ble;
        this.looper = looper;
    }

    /**
     * A single instance is passed to both ble.scan and ble.scanStop, so the scanner can match the
     * stop request to the earlier start.
     */
    private final Ble.ScanDelegate scanDelegate = new Ble.ScanDelegate() {

        final StateMachineUsdkVendorAdapter adapter = StateMachineUsdkVendorAdapter.this;
        // Maps a BLE device id to a vendor device id, because the timeout callback receives only
        // the BLE id.
        final Map<String, String> detectedDeviceIds = new HashMap<>();

        @Override
        public void deviceDetected(String bleDeviceId,
                                   String deviceName,
                                   Integer rssi,
                                   final Map<Integer, byte[]> manufacturerData) {
            // A null result means the advertisement is not from this vendor, and the detection is
            // ignored.
            final String vendorDeviceId = adapter.parseVendorDeviceId(deviceName, manufacturerData);

            if (vendorDeviceId != null) {
                detectedDeviceIds.put(bleDeviceId, vendorDeviceId);

                for (final UsdkKey k : adapter.getKeysForDevice(vendorDeviceId)) {

                    // add the keyId to deviceId map so we know which deviceId on which we can run the key
                    adapter.keyIdToDeviceIdMap.put(k.id, bleDeviceId);

                    // Battery is read per key from the same advertisement. A null result leaves
                    // the tasks' battery untouched.
                    final Double battery = adapter.extractBattery(k, manufacturerData);

                    if (battery != null) {
                        for (final UsdkTask task : adapter.tasks) {
                            // Tasks that already failed are skipped so their final metadata is not
                            // changed.
                            switch (task.status) {
                                case error_completing:
                                case error_completed:
                                    continue;
                            }

                            if (task.hasKeyId(k.id)) {
                                task.setMetaBattery(battery);
                            }
                        }
                    }
                }

                // Runs after the key-to-device map is updated, so machines created during the
                // resulting processTasks can be seeded with this BLE id.
                adapter.handleDeviceDetected(bleDeviceId, vendorDeviceId, rssi);
            }
        }

        @Override
        public void deviceDetectedTimeout(final String bleDeviceId) {
            // Only devices previously recognised as this vendor have an entry. Other timeouts are
            // ignored.
            final String deviceId = detectedDeviceIds.get(bleDeviceId);
            if (deviceId != null) {
                detectedDeviceIds.remove(bleDeviceId);

                final List<UsdkKey> keys = adapter.getKeysForDevice(deviceId);
                // With no queued task using the device, the map entries are removed but nothing is
                // reported as lost.
                if (!keys.isEmpty()) {
                    for (final UsdkKey k : keys) {
                        adapter.keyIdToDeviceIdMap.remove(k.id);
                    }

                    adapter.handleDeviceLost(deviceId);
                }
            }
        }

        @Override
        public void scanUpdated() {
            // Reacts only when Bluetooth becomes unusable. Detect tasks then fail in two steps:
            // error_completing is reported, then error_completed is reported, then the tasks are
            // removed. Other commands are left to their state machines.
            if (!adapter.ble.isBleAvailableAndOnAndPermissionGranted()) {
                {

                    for (final UsdkTask task : adapter.tasks) {
                        if (task.command == UsdkTask.Command.detect) {
                            task.setErrorCompleting(1999, UsdkErrorType.bluetoothUnavailable, null, null);
                        }
                    }
                    adapter.delegate.onTasksUpdated(adapter.tasks);
                    for (final UsdkTask task : adapter.tasks) {
                        if (task.command == UsdkTask.Command.detect) {
                            task.setErrorCompleted();
                        }
                    }
                    adapter.delegate.onTasksUpdated(adapter.tasks);

                    // Iterates over a copy because tasks are removed from the list inside the
                    // loop.
                    for (final UsdkTask task : ImmutableList.copyOf(adapter.tasks)) {
                        if (task.isCompleted()) {
                            adapter.tasks.remove(task);
                        }
                    }
                }
            }
        }
    };

    protected abstract boolean supportsUnlock();

    protected abstract boolean supportsLock();

    protected abstract boolean supportsDetect();

    protected abstract String parseVendorDeviceId(String deviceName, Map<Integer, byte[]> manufacturerData);

    /**
     * Returns the vendor device id for a key, or null. The same value is compared with parsed
     * device ids in getKeysForDevice, passed to ble.endPreconnect, and used as the key of
     * preoperateStatemachines.
     */
    protected abstract String getPreoperateKey(final UsdkKey key);

    /**
     * The success runnable and the done state passed in are the only paths by which a machine
     * reports its outcome back to this adapter.
     */
    protected abstract StateMachine createStateMachine(final UsdkKey key,
                                                       final Runnable success,
                                                       final StateMachineDoneState doneState);

    /**
     * Returns null when the advertisement carries no battery value for this key.
     */
    protected abstract Double extractBattery(UsdkKey key,
                                             Map<Integer, byte[]> manufacturerData);

    /**
     * When true, RSSI updates pass the vendor device id to tasks; otherwise null is passed.
     */
    protected abstract boolean shouldReportDeviceId();

    /**
     * Holds at most one machine per preoperate key that was started early by preOperate. An entry
     * is removed in that machine's onDone.
     */
    private Map<String, StateMachine> preoperateStatemachines = new HashMap<>();

    /**
     * Builds a machine for a key and wires its callbacks to this adapter and to the given task. It
     * seeds the machine with a BLE id that is already known, then either requests fresh key data
     * through the delegate or pushes the parsed key data at once.
     */
    private final StateMachine initializeStateMachine(final UsdkKey key,
                                                      final UsdkTask task) {

        final StateMachineUsdkVendorAdapter adapter = this;

        final StateMachine stateMachine = createStateMachine(key,
                new NamedRunnable("success", () -> {
                    // Success is valid only for the operator task's key. A mismatch raises an
                    // Error.
                    if (!task.key.id.equals(adapter.operatorTask.key.id)) throw new Error("success task != operatorTask?");

                    // If an early-started machine exists for the same device, it is told that the
                    // operation succeeded.
                    final String preoperateKey = getPreoperateKey(task.key);
                    if (preoperateKey != null && adapter.preoperateStatemachines.containsKey(preoperateKey)) {
                        final StateMachine preoperateStatemachine = adapter.preoperateStatemachines.get(preoperateKey);
                        preoperateStatemachine.pushOperateWasSuccessfull();
                    }
                    // Marks the task success_completing rather than completed. onDone performs the
                    // final transition.
                    adapter.operatorTask.status = UsdkTask.Status.success_completing;
                    adapter.operatorSucceeded = true;
                    processTasks();
                }),
                new StateMachineDoneState() {

                    @Override
                    public void onDone() {
                        // Ending a preoperate machine clears its progress, drops it from the map
                        // and ends the BLE preconnect, so a later detection can begin a new one.
                        final String preoperateKey = getPreoperateKey(task.key);
                        if (preoperateKey != null) {
                            if (adapter.preoperateStatemachines.containsKey(preoperateKey)) {
                                task.setOperationProgress(null);

                                adapter.preoperateStatemachines.remove(preoperateKey);
                                ble.endPreconnect(preoperateKey);
                            }
                        }

                        // A machine that is not serving the operator task, such as a preoperate
                        // machine that was never confirmed, needs only its progress cleared.
                        if (adapter.operatorTask == null || !task.key.id.equals(adapter.operatorTask.key.id)) {
                            task.setOperationProgress(null);

                            processTasks();
                            return;
                        }

                        // Ended while still running without success, so the error is built from
                        // the machine's error fields, which must all be set.
                        if (!adapter.operatorSucceeded && adapter.operatorTask.status == UsdkTask.Status.running) {
                            requireCondition(getStateMachine().errorCode != null, "did not succeed, but no error code?");
                            requireCondition(getStateMachine().errorType != null, "did not succeed, but no error type?");
                            requireCondition(getStateMachine().errorMessage != null, "did not succeed, but no error message");

                            adapter.operatorTask.setErrorCompleting(getStateMachine().errorCode,
                                    getStateMachine().errorType,
                                    getStateMachine().errorMessage,
                                    ble.recentDevicesDetected());
                            // The nested processTasks sees the task as error_completing, and the
                            // branch below then finalizes it.
                            processTasks();
                        }

                        // Maps the completing status to its terminal state. Any status still
                        // running at this point is treated as an Error.
                        if (adapter.operatorTask.status == UsdkTask.Status.success_completing) {
                            adapter.operatorTask.setSuccessCompleted();

                        } else if (adapter.operatorTask.status == UsdkTask.Status.running_and_canceling) {
                            adapter.operatorTask.setCanceled();
                        } else if (adapter.operatorTask.status == UsdkTask.Status.error_completing) {
                            adapter.operatorTask.setErrorCompleted();
                        } else {
                            throw new Error("TASK COMPLETING BUT STILL IN RUNNING STATE?");
                        }
                        // Clearing the operator lets the processTasks below start the next running
                        // lock or unlock task.
                        adapter.operatorTask = null;
                        adapter.operatorStateMachine = null;
                        adapter.operatorRequestForKeyDataJsonWithArgumentsId += 1; // aborts running requests

                        processTasks();
                    }
                });

        stateMachine.setDelegate(new StateMachine.Delegate() {
            @Override
            public void sendProgress(final String keyId,
                                     final int currentProgress,
                                     final int maxProgress) {
                // Worked example: currentProgress 3 and maxProgress 4 give 0.75. Because this is
                // double division, maxProgress 0 yields Infinity, or NaN when currentProgress is
                // also 0, rather than throwing.
                final double progress = ((double) currentProgress) / ((double) maxProgress);

                // The machine may have been built for another task with the same key, such as one
                // started by preOperate. Updates go to the operator task when its key matches, and
                // to the creating task otherwise.
                if (adapter.operatorTask != null && task.key.id.equals(adapter.operatorTask.key.id)) {
                    adapter.operatorTask.setOperationProgress(progress);
                } else {
                    task.setOperationProgress(progress);
                }
                processTasks();
            }

            @Override
            public void sendMetaVendorForwardData(final String keyId,
                                                  final String stateMachineId,
                                                  final String forwardData) {
                if (adapter.operatorTask != null && task.key.id.equals(adapter.operatorTask.key.id)) {
                    adapter.operatorTask.setMetaVendorForwardData(stateMachineId, forwardData);
                } else {
                    task.setMetaVendorForwardData(stateMachineId, forwardData);
                }
                processTasks();
            }

            @Override
            public void sendMetaBattery(final String keyId,
                                        final double battery) {
                if (adapter.operatorTask != null && task.key.id.equals(adapter.operatorTask.key.id)) {
                    adapter.operatorTask.setMetaBattery(battery);
                } else {
                    task.setMetaBattery(battery);
                }
                processTasks();
            }

            @Override
            public void sendMetaFirmware(final String keyId,
                                         final String firmware) {
                if (adapter.operatorTask != null && task.key.id.equals(adapter.operatorTask.key.id)) {
                    adapter.operatorTask.setMetaFirmware(firmware);
                } else {
                    task.setMetaFirmware(firmware);
                }
                processTasks();
            }

            @Override
            public void sendVendorKeyDataArgumentsRequest(final String keyId,
                                                          final Map<String, Object> arguments) {
                // Taking a fresh id makes any earlier argument request's response stale before the
                // new request goes out.
                operatorRequestForKeyDataJsonWithArgumentsId += 1;
                delegate.onRequestForKeyDataJsonWithArguments(operatorRequestForKeyDataJsonWithArgumentsId,
                        task.key,
                        arguments);
            }

            @Override
            public void cancelVendorKeyDataArgumentsRequest(final String keyId) {
                // Cancelling only bumps the id. A late response will then fail the id check and be
                // dropped.
                operatorRequestForKeyDataJsonWithArgumentsId += 1;
            }
        });

        // If the device was already seen, the machine gets its BLE id now instead of waiting for
        // the next advertisement.
        if (keyIdToDeviceIdMap.get(task.key.id) != null) {
            stateMachine.pushBleDeviceDetected(keyIdToDeviceIdMap.get(task.key.id));
        }

        // An expired key needs fresh data. The response arrives through
        // sendRequestKeyDataResponse, which pushes it only to operatorStateMachine.
        final boolean needsNetwork = UsdkKeyParser.parseHasExpired(task.key);

        if (needsNetwork) {
            task.setFetching(true);
            operatorRequestForKeyDataJsonId += 1;
            delegate.onRequestForKeyDataJson(operatorRequestForKeyDataJsonId, key);
        } else {
            stateMachine.pushVendorKeyData(UsdkKeyParser.parseVendorKeyData(key), null);
        }

        return stateMachine;
    }

    /**
     * Starts a machine early for a detected device so that startOperate can reuse it. A second
     * call for the same preoperate key does nothing. The machine is started without an operate
     * confirmation; startOperate pushes that confirmation later.
     */
    private final void preOperate(final UsdkTask task) {
        final String preoperateKey = getPreoperateKey(task.key);
        if (preoperateStatemachines.containsKey(preoperateKey)) return;

        final StateMachine newStateMachine = initializeStateMachine(task.key, task);
        preoperateStatemachines.put(preoperateKey, newStateMachine);
        newStateMachine.start();
    }

    /**
     * Runs four passes over the queue: advance or cancel pending tasks, cancel superseded active
     * tasks, complete cancel tasks, and start an operation. It then reports to the delegate,
     * prunes completed tasks and adjusts scanning. Every callback funnels through here.
     */
    private final void processTasks() {
        {
            // tasks that come after the current one in the original order
            final List<UsdkTask> tasksAfter = new ArrayList<>();

            // Iterates newest first. For [unlock A, lock A], both pending, lock is visited first,
            // finds nothing newer and runs, while unlock then finds lock in tasksAfter and is
            // canceled.
            for (final UsdkTask task : ImmutableList.copyOf(tasks).reverse()) {
                {
                    {
                        if (task.isPending()) {
                            boolean hasAnythingAfter = false;
                            for (final UsdkTask afterTask : tasksAfter) {
                                if (afterTask.hasKey(task.key)) {
                                    hasAnythingAfter = true;
                                }
                            }
                            if (hasAnythingAfter) {
                                // cancel all pending operations
                                task.status = UsdkTask.Status.canceled;
                            } else {
                                switch (task.command) {
                                    case detect: {
                                        task.status = UsdkTask.Status.running;
                                    }
                                    break;
                                    case lock:
                                    case unlock: {
                                        // A lock or unlock that arrives while another operation is
                                        // running does not run yet. It stays pending, the running
                                        // operator is asked to cancel, and its onDone reprocesses
                                        // the queue.
                                        if (operatorTask != null && operatorTask.status == UsdkTask.Status.running) {
                                            operatorTask.status = UsdkTask.Status.running_and_canceling;
                                            cancelOperate();
                                        } else {
                                            task.status = UsdkTask.Status.running;
                                        }
                                    }
                                    break;
                                    // Preload needs no work here and completes immediately.
                                    case preload: {
                                        {
                                            task.setSuccessCompleted();
                                        }
                                    }
                                    break;
                                    case cancel: {
                                        task.status = UsdkTask.Status.running;
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
                tasksAfter.add(task);
            }
        }

        {
            // tasks that come after the current one in the original order
            final List<UsdkTask> tasksAfter = new ArrayList<>();

            // Supersedes active tasks. For [unlock A as operator, cancel A], the cancel task is
            // newer on key A, so the unlock becomes running_and_canceling and its machine is
            // cancelled. A non-operator task is canceled outright.
            for (final UsdkTask task : ImmutableList.copyOf(tasks).reverse()) {
                if (!task.isPending() && !task.isCompleted()) {

                    boolean hasAnythingAfterForKey = false;
                    for (final UsdkTask afterTask : tasksAfter) {
                        if (afterTask.hasKey(task.key)) {
                            hasAnythingAfterForKey = true;
                        }
                    }

                    if (hasAnythingAfterForKey) {
                        switch (task.command) {
                            case detect: {
                                task.setCanceled();
                            }
                            break;
                            case lock:
                            case unlock: {
                                    // The operator is never canceled directly. onDone finalizes it
                                    // after its machine stops.
                                    if (operatorTask != null && operatorTask.equals(task)) {
                                        if (task.status == UsdkTask.Status.running) {
                                            task.status = UsdkTask.Status.running_and_canceling;
                                            cancelOperate();

                                        }
                                    } else {
                                        task.setCanceled();
                                    }
                            }
                            break;
                            default: {

                            }
                            break;
                        }
                    }
                }
                tasksAfter.add(task);
            }
        }

        {
            // This list holds only the tasks that come before the current one. Iteration runs
            // newest first and removes each task as it is visited, so for the task at index i only
            // indices 0..i-1 remain. A running cancel therefore completes only once every earlier
            // task on the same key has completed.
            final List<UsdkTask> tasksBeforeThis = new ArrayList<>(tasks);

            for (final UsdkTask task : ImmutableList.copyOf(tasks).reverse()) {
                tasksBeforeThis.remove(task);

                if (task.command == UsdkTask.Command.cancel && task.status == UsdkTask.Status.running) {
                    boolean canCompleteCancel = true;
                    for (final UsdkTask beforeTask : tasksBeforeThis) {
                        if (beforeTask.hasKey(task.key)) {
                            if (!beforeTask.isCompleted()) {
                                canCompleteCancel = false;
                            }
                        }
                    }

                    if (canCompleteCancel) {
                        task.setSuccessCompleted();
                    }
                }
            }
        }

        {
            // Starts the first running lock or unlock in queue order, and only when no operation
            // is in progress.
            if (operatorTask == null) {
                for (final UsdkTask task : tasks) {
                    if (task.status == UsdkTask.Status.running) {
                        if (task.command == UsdkTask.Command.unlock || task.command == UsdkTask.Command.lock) {
                            startOperate(task, (task.command == UsdkTask.Command.unlock));
                            break;
                        }
                    }
                }
            }
        }

        // Reporting happens before pruning, so the delegate sees each terminal state once before
        // the task leaves the queue.
        delegate.onTasksUpdated(tasks);

        {
            // Iterates over a copy because completed tasks are removed from the list inside the
            // loop.
            for (final UsdkTask task : ImmutableList.copyOf(tasks)) {
                if (task.isCompleted()) {
                    tasks.remove(task);
                }
            }
        }

        {
            // Scanning continues while any task remains queued, or always when the config asks for
            // it.
            boolean shouldDetect = !tasks.isEmpty() || config.alwaysDetectDevices;
            if (isDetecting != shouldDetect) {
                isDetecting = shouldDetect;
                if (shouldDetect) {
                    startDetector();
                } else {
                    stopDetector();
                }
            }
        }
    }

    /**
     * Reuses an already started preoperate machine and only confirms the operation. Otherwise a
     * new machine is confirmed before start, so it begins with the lock or unlock direction known.
     */
    private final void startOperate(UsdkTask operatorTask, boolean isUnlocking) {
        this.operatorTask = operatorTask;
        this.operatorSucceeded = false;

        final String preoperateKey = getPreoperateKey(operatorTask.key);
        if (preoperateKey != null && preoperateStatemachines.containsKey(preoperateKey)) {
            operatorStateMachine = preoperateStatemachines.get(preoperateKey);
            operatorStateMachine.pushOperateConfirmed(isUnlocking);
        } else {
            operatorStateMachine = initializeStateMachine(operatorTask.key, operatorTask);
            operatorStateMachine.pushOperateConfirmed(isUnlocking);
            operatorStateMachine.start();
        }
    }

    private final void cancelOperate() {
        if (operatorStateMachine != null) {
            operatorStateMachine.cancel();
        }
    }

    ///////////////////
    // BLE DETECTION //
    ///////////////////

    protected void startDetector() {
        ble.scan(scanDelegate);
    }

    protected void stopDetector() {
        ble.scanStop(scanDelegate);
    }

    //////////////////////
    // HELPER FUNCTIONS //
    //////////////////////

    protected final List<UsdkKey> getKeysForDevice(final String deviceId) {
        final Map<String, UsdkKey> map = new HashMap<>();
        for (final UsdkTask task : new ArrayList<>(tasks)) {
            final String d = getPreoperateKey(task.key);
            if (d != null && d.equals(deviceId)) {
                map.put(task.key.id, task.key);
            }
        }

        return new ArrayList<UsdkKey>(map.values());
    }

    /**
     * Applies a detection: it updates RSSI on non-failed tasks for the device's keys and
     * reprocesses the queue. It then may begin a preconnect and preoperate machine, hands the BLE
     * id to the operator machine if that machine lacks one, and notifies the delegate.
     */
    protected final void handleDeviceDetected(final String bleDeviceId,
                                              final String deviceId,
                                              final int strengthRssi) {

        final List<UsdkKey> keys = getKeysForDevice(deviceId);

        for (final UsdkKey k : keys) {
            final String keyId = k.id;

            {
                for (final UsdkTask task : tasks) {
                    switch (task.status) {
                        case error_completing:
                        case error_completed:
                            continue;
                    }

                    if (task.hasKeyId(keyId)) {
                        task.setDetectedStrengthRssi(strengthRssi,
                                shouldReportDeviceId() ? deviceId : null);
                    }
                }
            }
        }

        processTasks();

        for (final UsdkKey key : keys) {
            for (final UsdkTask tk : tasks) {
                // Early preconnect is done only for tasks of this one vendor value, and only when
                // the scanner reports that preconnecting is possible.
                if (tk.vendor == UsdkKey.Vendor.danalock) {
                    if (tk.hasKey(key)) {
                        if (ble.canPreconnect(deviceId)) {
                            ble.beginPreconnect(deviceId);
                            preOperate(tk);
                        }
                    }
                }
            }
        }

        // The operator machine keeps the first BLE id it was given. Later detections do not
        // replace it.
        if (bleDeviceId != null) {
            for (final UsdkKey k : keys) {
                final StateMachine os = operatorStateMachine;
                if (os != null && os.keyId.equals(k.id)) {
                    if (os.getBleDetectedDeviceId() == null) {
                        os.pushBleDeviceDetected(bleDeviceId);
                    }
                }
            }
        }

        delegate.onDeviceDetected(deviceId, strengthRssi);
    }

    /**
     * A null RSSI marks the device as no longer seen for every non-failed task using its keys.
     */
    protected final void handleDeviceLost(final String deviceId) {
        for (final UsdkKey k : getKeysForDevice(deviceId)) {
            final String keyId = k.id;

            {
                for (final UsdkTask task : tasks) {
                    switch (task.status) {
                        case error_completing:
                        case error_completed:
                            continue;
                    }

                    if (task.hasKeyId(keyId)) {
                        task.setDetectedStrengthRssi(null,
                                shouldReportDeviceId() ? deviceId : null);
                    }
                }
            }
        }

        processTasks();
    }

    /**
     * Fails every queued task, not just detect tasks, in two reported steps, then lets
     * processTasks report and prune them.
     */
    protected final void failDetection(final int errorCode,
                                       final String detail) {
        for (final UsdkTask task : tasks) {
            task.setErrorCompleting(
                    errorCode,
                    UsdkErrorType.detectionFailed,
                    detail,
                    ble.recentDevicesDetected());
        }
        delegate.onTasksUpdated(tasks);
        // The operator task is finalized by its state machine's onDone.
        for (final UsdkTask task : tasks) {
            if (task != operatorTask) {
                task.setErrorCompleted();
            }
        }

        processTasks();
    }

    ////////////////////////////////////////////////
    // METHODS FROM THE USDKVENDORADAPTER CLIENT //
    ////////////////////////////////////////////////

    @Override
    public void initialize(final UsdkVendorAdapter.Delegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void sendConfig(final UsdkConfig config) {
        // Reprocessing applies the new config at once, so scanning starts or stops according to
        // alwaysDetectDevices.
        this.config = config;
        processTasks();
    }

    @Override
    public void sendRequestKeyDataResponse(final int requestId,
                                           final UsdkKey updatedKey,
                                           final UsdkErrorType errorType) {
        // Only the response to the latest request is used. The increment means a repeated response
        // with the same id is dropped as well.
        if (operatorRequestForKeyDataJsonId != requestId) {
            return;
        }

        operatorRequestForKeyDataJsonId += 1;

        // On success, every queued task holding this key takes the updated key, not only the
        // operator task.
        if (errorType == null) {
            for (final UsdkTask updateTask : new ArrayList<>(tasks)) {
                if (updateTask.hasKey(updatedKey)) {
                    updateTask.updateKey(updatedKey);
                }
            }
        }

        {
            final UsdkTask task = operatorTask;
            if (task != null) {
                task.setFetching(false);
            }
        }

        StateMachine stateMachine = operatorStateMachine;

        // Key data is parsed even on error, and the machine receives it together with the error
        // type to decide the outcome.
        final Map<String, Object> vendorKeyData = UsdkKeyParser.parseVendorKeyData(updatedKey);

        if (stateMachine != null) {
            stateMachine.pushVendorKeyData(vendorKeyData, errorType);
        }

        // Only reports. The state machine drives any further processing through its callbacks.
        delegate.onTasksUpdated(tasks);
    }

    @Override
    public
    final void sendRequestKeyDataWithArgumentsResponse(final int requestId,
                                                       final UsdkKey updatedKey,
                                                       final UsdkErrorType errorType) {
        // Uses the same id scheme as the plain key data response. The event signals success only
        // with a non-null key and no error.
        if (operatorRequestForKeyDataJsonWithArgumentsId == requestId) {
            operatorRequestForKeyDataJsonWithArgumentsId += 1;

            final Map<String, Object> vendorKeyData = UsdkKeyParser.parseVendorKeyData(updatedKey);

            if (operatorStateMachine != null) {
                if (updatedKey != null && errorType == null) {
                    operatorStateMachine.pushEvent(new StateMachineVendorKeyArgumentsEvent(true, vendorKeyData, null));
                } else {
                    operatorStateMachine.pushEvent(new StateMachineVendorKeyArgumentsEvent(false, vendorKeyData, errorType));
                }
            }
        }
    }

    @Override
    public
    final void startTasks(List<UsdkTask> newTasks) {
        // New tasks go after existing ones, so processTasks treats them as newer and they can
        // supersede earlier tasks on the same key.
        tasks.addAll(newTasks);

        {
            // throw out the task immediately if the functionality is not supported
            for (final UsdkTask task : ImmutableList.copyOf(tasks)) {
                boolean supported = true;
                // Preload and cancel have no case here and are always supported.
                switch (task.command) {
                    case unlock:
                        supported = supportsUnlock();
                        break;
                    case lock:
                        supported = supportsLock();
                        break;
                    case detect:
                        supported = supportsDetect();
                        break;
                }

                if (!supported) {
                    task.setNotSupported();
                    // Each unsupported task is reported on its own before removal, so the delegate
                    // still sees it even though it never enters processing.
                    delegate.onTasksUpdated(ImmutableList.of(task));
                    this.tasks.remove(task);
                }
            }
        }

        // Without usable Bluetooth every non-cancel task fails in two reported steps. The whole
        // queue, cancel tasks included, is then cleared without processTasks running.
        if (!ble.isBleAvailableAndOnAndPermissionGranted()) {
            {
                for (final UsdkTask task : tasks) {
                    if (task.command != UsdkTask.Command.cancel) {
                        task.setErrorCompleting(1999, UsdkErrorType.bluetoothUnavailable, null, null);
                    }
                }
                delegate.onTasksUpdated(tasks);
                for (final UsdkTask task : tasks) {
                    if (task.command != UsdkTask.Command.cancel) {
                        task.setErrorCompleted();
                    }
                }
                delegate.onTasksUpdated(tasks);

                tasks.clear();
            }
        } else {
            processTasks();
        }
    }
}

/*
 * Front end of the key SDK. Caller commands (detect, unlock, lock, cancel, preload) become pending
 * UsdkTask entries, which are added to a live task set and sent to a vendor adapter as snapshots.
 * The adapter reports task updates through its delegate; each update replaces the live set, and a
 * queued job drops finished tasks, derives a UsdkState and notifies listeners when the state
 * counts as changed. Commands and these state pushes share one job queue and run in the order they
 * were queued.
 */
package ai.unloc.unloc.usdk;

import ai.unloc.unloc.usdk.impl.UsdkKeyParser;
import ai.unloc.unloc.usdk.impl.UsdkStateLogic;
import ai.unloc.unloc.usdk.impl.UsdkTask;
import ai.unloc.unloc.usdk.impl.UsdkTaskSet;
import ai.unloc.unloc.usdk.impl.UsdkVendorAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Usdk {
    public interface RequestKeyDataWithArgumentsDelegate {
        void onRequestForKeyDataJsonWithArguments(int requestId, UsdkKey key, Map<String, Object> arguments);
    }

    public interface RequestKeyDataDelegate {
        void onRequestForKeyDataJson(int requestId, UsdkKey key);
    }

    public interface Subscription {
        void cancel();
    }

    public interface DeviceDetectedDelegate {
        void onDeviceDetected(String deviceId, Integer rssi);
    }

    public interface Listener {
        void onState(UsdkState state);
    }


    /**
     * Runs jobs on whichever thread calls run. The first caller drains the list, and a job added
     * while draining, even from inside a running job, is appended and taken by the same loop
     * instead of running nested.
     */
    private class Queue {
        private static final String TAG = "UsdkQueue";
        private final boolean verbose = true;

        boolean running = false;
        final List<Runnable> jobs = new ArrayList<>();

        public void run(Runnable job) {
            jobs.add(job);
            _processQueue();
        }

        private int _processQueueId = 1000;
        private void _processQueue() {
            _processQueueId++;

            if (jobs.isEmpty()) {
                return;
            }

            // a job that queues another job gets it run by the loop below
            if (running) {
                return;
            }
            running = true;
            while (!jobs.isEmpty()) {
                Runnable job = jobs.remove(0);
                job.run();
            }
            running = false;
        }
    }

    private static final String TAG = "Usdk";

    private final boolean verbose = true;

    private DeviceDetectedDelegate _deviceDetectedDelegate;
    private RequestKeyDataDelegate _requestKeyDataDelegate;
    private RequestKeyDataWithArgumentsDelegate _requestKeyDataWithArgumentsDelegate;

    /**
     * Starts with no key states and is replaced only when UsdkStateLogic.hasStateChanged reports a
     * change.
     */
    private UsdkState _state = new UsdkState(new ArrayList<>());
    final Set<Listener> listeners = new HashSet<>();
    private final Queue _queue = new Queue();
    private final UsdkVendorAdapter _vendorAdapter;

    /**
     * Live task set, changed both by new commands and by adapter updates; queued state pushes work
     * on snapshots of it.
     */
    final UsdkTaskSet taskSet = new UsdkTaskSet();

    /**
     * Time of the last published state change, used to tell hasStateChanged whether a change is
     * recent.
     */
    long lastStateChangeMillis = 0;

    public Usdk(UsdkVendorAdapter vendorAdapter) {
        _vendorAdapter = vendorAdapter;

        // These callbacks forward to the caller-set delegates without a null check, so each
        // delegate has to be set before the adapter can invoke it.
        _vendorAdapter.initialize(new UsdkVendorAdapter.Delegate() {
            @Override
            public void onDeviceDetected(String deviceId, Integer rssi) {
                _deviceDetectedDelegate.onDeviceDetected(deviceId, rssi);
            }

            @Override
            public void onRequestForKeyDataJson(int requestId, UsdkKey key) {
                _requestKeyDataDelegate.onRequestForKeyDataJson(requestId, key);
            }

            @Override
            public void onRequestForKeyDataJsonWithArguments(int requestId, UsdkKey key, Map<String, Object> arguments) {
                _requestKeyDataWithArgumentsDelegate.onRequestForKeyDataJsonWithArguments(requestId, key, arguments);
            }

            @Override
            public void onTasksUpdated(List<UsdkTask> tasks) {
                _queueSnapshot(tasks);
            }
        });
        {
            // initial state
            _queueSnapshot(new ArrayList<>());
        }
    }

    /**
     * Task ids come from one counter shared by every Usdk instance and start at 1000, so the first
     * call returns "1000" and the next "1001". The class lock stops concurrent callers from
     * getting the same id.
     */
    private static int _nextTaskId = 1000;
    public static String nextTaskId() {
        synchronized (Usdk.class) {
            return String.valueOf(_nextTaskId++);
        }
    }

    /**
     * Builds one pending task per key, with its vendor parsed from the key and every data field
     * null. The tasks are added to the live set and the adapter receives their snapshots, not the
     * live objects; an empty key list starts nothing.
     */
    private void _pushNewTasks(UsdkTask.Command command, List<UsdkKey> keys) {
        List<UsdkTask> newTasks = new ArrayList<>();
        for (UsdkKey key : keys) {
            newTasks.add(new UsdkTask(
                    nextTaskId(),
                    key,
                    UsdkKeyParser.parseVendorEnum(key),
                    command,
                    UsdkTask.Status.pending,
                    new UsdkTask.Data(null, null, null, null, null, null, null, null, null, null, null, null, null, null, null)
            ));
        }

        taskSet.addTasks(newTasks);

        List<UsdkTask> tasks = new ArrayList<>();
        for (UsdkTask task : newTasks) {
            tasks.add(task.snapshot());
        }
        _vendorAdapter.startTasks(tasks);
    }

    /**
     * Runs as a queued job. Tasks selected by shouldRemoveTask are dropped from both the snapshot
     * and the live set before the state is derived from what remains.
     */
    private void _pushQueuedSnapshot(UsdkTaskSet taskSet) {
        {
            // Remove old tasks from the snapshot and from the live task set
            for (UsdkTask task : new ArrayList<>(taskSet.allTasks())) {
                if (UsdkStateLogic.shouldRemoveTask(task, taskSet)) {
                    taskSet.removeTask(task);
                    this.taskSet.removeTask(task);
                }
            }
        }
        UsdkState state = UsdkStateLogic.stateFromTasks(taskSet);

        // a state change within the last 2 seconds counts as recent
        long currentTimeMillis = System.currentTimeMillis();
        // For example, with the last change at 10,000 ms and now at 11,500 ms, the gap of 1,500 is
        // under 2000, so the change counts as recent; at 12,000 ms it would not.
        boolean recentStateChange = currentTimeMillis - lastStateChangeMillis < 2000;

        if (UsdkStateLogic.hasStateChanged(_state, state, recentStateChange)) {
            lastStateChangeMillis = currentTimeMillis;
            _state = state;
            // Listeners are called from a copy of the set, so a listener can cancel its
            // subscription during the callback without breaking the loop.
            for (Listener listener : new ArrayList<>(listeners)) {
                listener.onState(_state);
            }
        }
    }

    private void _queueSnapshot(List<UsdkTask> tasks) {
        // The adapter's list replaces the live task set at once, outside the queue. Only the state
        // push is queued, and it works on a snapshot taken here.
        taskSet.updateAllTasks(new ArrayList<>(tasks));

        UsdkTaskSet taskSet = this.taskSet.snapshot();
        _queue.run(new NamedRunnable("push snapshot", () -> {
            _pushQueuedSnapshot(taskSet);
        }));
    }

    public void detectKeys(List<UsdkKey> keys) {
        _queue.run(new NamedRunnable("detectKeys", () -> {
            _pushNewTasks(UsdkTask.Command.detect, keys);
        }));
    }

    public void unlockKey(UsdkKey key) {
        _queue.run(new NamedRunnable("unlock", () -> {
            List<UsdkKey> keys = new ArrayList<>();
            keys.add(key);
            _pushNewTasks(UsdkTask.Command.unlock, keys);
        }));
    }

    public void lockKey(UsdkKey key) {
        _queue.run(new NamedRunnable("lock", () -> {
            List<UsdkKey> keys = new ArrayList<>();
            keys.add(key);
            _pushNewTasks(UsdkTask.Command.lock, keys);
        }));
    }

    public void cancelAllKeys() {
        _queue.run(new NamedRunnable("cancel all keys",() -> {
            // allKeys is read when the job runs, not when cancelAllKeys is called, so keys added
            // by jobs queued earlier are included.
            _pushNewTasks(UsdkTask.Command.cancel, taskSet.allKeys());
        }));
    }

    public void cancelKey(UsdkKey key) {
        _queue.run(new NamedRunnable("cancel", () -> {
            List<UsdkKey> keys = new ArrayList<>();
            keys.add(key);
            _pushNewTasks(UsdkTask.Command.cancel, keys);
        }));
    }

    public void preloadKeys(List<UsdkKey> keys) {
        _queue.run(new NamedRunnable("preloadKeys", () -> _pushNewTasks(UsdkTask.Command.preload, keys)));
    }

    /**
     * The listener is added at once and cancel removes it; because listeners is a set, adding the
     * same listener twice keeps one entry.
     */
    public Subscription listenForState(Listener listener) {
        Subscription subscription = new Subscription() {
            @Override
            public void cancel() {
                listeners.remove(listener);
            }
        };
        listeners.add(listener);

        return subscription;
    }

    public UsdkState state() {
        return _state;
    }

    /**
     * Only listeners are cleared; the adapter and any queued jobs are left as they are.
     */
    public void disposeSdk() {
        listeners.clear();
    }

    public void sendRequestKeyDataResponse(int requestId, UsdkKey key, UsdkErrorType error) {
        _vendorAdapter.sendRequestKeyDataResponse(requestId, key, error);
    }

    public void sendRequestKeyDataWithArgumentsResponse(int requestId, UsdkKey key, UsdkErrorType error) {
        _vendorAdapter.sendRequestKeyDataWithArgumentsResponse(requestId, key, error);
    }

    public void setDeviceDetectedDelegate(DeviceDetectedDelegate deviceDetectedDelegate) {
        DeviceDetectedDelegate oldDelegate = _deviceDetectedDelegate;
        _deviceDetectedDelegate = deviceDetectedDelegate;
    }

    public void setRequestKeyDataDelegate(RequestKeyDataDelegate requestKeyDataDelegate) {
        RequestKeyDataDelegate oldDelegate = _requestKeyDataDelegate;
        _requestKeyDataDelegate = requestKeyDataDelegate;
    }

    public void setRequestKeyDataWithArgumentsDelegate(RequestKeyDataWithArgumentsDelegate requestKeyDataWithArgumentsDelegate) {
        RequestKeyDataWithArgumentsDelegate oldDelegate = _requestKeyDataWithArgumentsDelegate;
        _requestKeyDataWithArgumentsDelegate = requestKeyDataWithArgumentsDelegate;
    }

    public void sendConfig(UsdkConfig config) {
        _vendorAdapter.sendConfig(config);
    }
}

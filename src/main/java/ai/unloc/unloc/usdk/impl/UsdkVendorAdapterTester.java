/*
 * Wraps a real adapter to provoke failure paths during lock and unlock tasks. Every call is passed
 * straight to the wrapped adapter. After startTasks hands tasks on, each lock or unlock task is
 * randomly left alone, followed by a cancel task for the same key and vendor, or followed by a
 * simulated BLE disconnect. The cancel and the disconnect each fire on a one-shot timer whose
 * delay grows by 50 ms per use, and the two delay counters are shared across all tasks.
 */
package ai.unloc.unloc.usdk.impl;

import ai.unloc.unloc.bluetooth.Ble;
import ai.unloc.unloc.usdk.UsdkConfig;
import ai.unloc.unloc.usdk.UsdkErrorType;
import ai.unloc.unloc.usdk.UsdkKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class UsdkVendorAdapterTester implements UsdkVendorAdapter {
    private final UsdkVendorAdapter real;
    private final Ble ble;

    public UsdkVendorAdapterTester(UsdkVendorAdapter real, Ble ble) {
        this.real = real;
        this.ble = ble;
    }

    /**
     * Delay in ms for the next injected cancel; it cycles 0, 50, ..., 7000, then back to 0.
     */
    private int cancelTime = 0;

    /**
     * Follows the same cycle as cancelTime, used for injected disconnects.
     */
    private int disconnectTime = 0;

    private void testTask(final UsdkTask task) {
        // nextInt(100) gives 0 to 99. So 0–33 (34 values) do nothing, 34–66 (33 values) schedule a
        // cancel and 67–99 (33 values) schedule a disconnect.
        int val = new Random().nextInt(100);

        if(val <= 33) {
            return;
        }

        else if (val <= 66) {
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Cancelling the timer inside its only task ends the timer's background
                    // thread.
                    timer.cancel();

                    // Status is read when the timer fires, not when it was scheduled, so nothing
                    // is sent for a task that is no longer running by then.
                    if (task.status == UsdkTask.Status.running) {
                        List<UsdkTask> cancelTasks = new ArrayList<>();
                        cancelTasks.add(new UsdkTask(
                                "test:"+UUID.randomUUID().toString(),
                                task.key,
                                task.vendor,
                                UsdkTask.Command.cancel,
                                UsdkTask.Status.pending,
                                new UsdkTask.Data(null, null, null, null, null, null, null, null, null, null, null, null, null, null, null)
                        ));

                        real.startTasks(cancelTasks);
                    }
                }
            }, cancelTime);

            cancelTime += 50;

            // After scheduling at 7000 the counter reaches 7050 and resets, so 7000 is the longest
            // delay used.
            if (cancelTime > 7000) {
                cancelTime = 0;
            }
        } else if (val <=  99) {
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();

                    if (task.status == UsdkTask.Status.running) {
                        ble.unexpectedFakeDisconnect();
                    }
                }
            }, disconnectTime);

            disconnectTime += 50;

            if (disconnectTime > 7000) {
                disconnectTime = 0;
            }
        }
    }

    @Override
    public void initialize(Delegate delegate) {
        real.initialize(new Delegate() {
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
        });
    }

    @Override
    public void sendConfig(UsdkConfig config) {
        real.sendConfig(config);
    }

    @Override
    public void sendRequestKeyDataResponse(int requestId, UsdkKey key, UsdkErrorType error) {
        real.sendRequestKeyDataResponse(requestId, key, error);
    }

    @Override
    public void sendRequestKeyDataWithArgumentsResponse(int requestId, UsdkKey key, UsdkErrorType error) {
        real.sendRequestKeyDataWithArgumentsResponse(requestId, key, error);
    }

    @Override
    public void startTasks(List<UsdkTask> tasks) {
        // The real adapter receives the tasks before any fault is scheduled.
        real.startTasks(tasks);

        for(UsdkTask task : tasks) {
            if(task.command == UsdkTask.Command.unlock || task.command == UsdkTask.Command.lock) {
                testTask(task);
            }
        }
    }
}

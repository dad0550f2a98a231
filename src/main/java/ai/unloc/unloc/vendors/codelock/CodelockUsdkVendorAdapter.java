/*
 * Handles a vendor whose unlock is done by fetching key data, with no device talk. Preload
 * succeeds at once, and detect and lock are reported as not supported. Unlock stores the task and
 * asks the delegate for key data JSON under a new id. The answer arrives in
 * sendRequestKeyDataResponse, which acts only when the id matches and a task is pending. It then
 * reports a completing update and a completed update and clears the task. initialize must come
 * before startTasks, because every path reports through the delegate.
 */
package ai.unloc.unloc.vendors.codelock;

import ai.unloc.unloc.usdk.UsdkConfig;
import ai.unloc.unloc.usdk.UsdkErrorType;
import ai.unloc.unloc.usdk.UsdkKey;
import ai.unloc.unloc.usdk.impl.UsdkKeyParser;
import ai.unloc.unloc.usdk.impl.UsdkTask;
import ai.unloc.unloc.usdk.impl.UsdkVendorAdapter;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class CodelockUsdkVendorAdapter implements UsdkVendorAdapter {
    private UsdkVendorAdapter.Delegate delegate;
    /**
     * The single unlock task waiting for key data. A second unlock before the response replaces
     * it, so only the latest request can be answered.
     */
    private UsdkTask operatorTask;
    /**
     * Matches a response to the pending request. It is incremented before each request and again
     * when a response is used or the task is canceled. For example, after request 3 is answered
     * the counter is 4, so a repeated response with id 3 is ignored.
     */
    private int operatorRequestForKeyDataJsonId = 0;

    @Override
    public void initialize(Delegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void sendConfig(UsdkConfig config) {
        // Do nothing
    }

    @Override
    public void sendRequestKeyDataResponse(int id, UsdkKey key, UsdkErrorType errorType) {
        if (operatorRequestForKeyDataJsonId == id && operatorTask != null) {
            operatorRequestForKeyDataJsonId++;

            // Success needs a manualLockCode entry in the vendor key data. Null data or a missing
            // entry leads to the error branch. The errorType argument is not consulted.
            Map data = UsdkKeyParser.parseVendorKeyData(key);
            if (data != null && data.containsKey("manualLockCode")) {
                String manualLockCode = (String) data.get("manualLockCode");
                String manualLockInstruction = (String) data.get("manualLockInstruction");

                // Code and instruction are set only for the completing update and cleared for the
                // completed one, so listeners see them in exactly one update.
                operatorTask.setSuccessCompleting();
                operatorTask.data.manualLockCode = manualLockCode;
                operatorTask.data.manualLockInstruction = manualLockInstruction;
                delegate.onTasksUpdated(Arrays.asList(operatorTask));

                operatorTask.setSuccessCompleted();
                operatorTask.data.manualLockCode = null;
                operatorTask.data.manualLockInstruction = null;
                delegate.onTasksUpdated(Arrays.asList(operatorTask));

                operatorTask = null;
            } else {
                // Failure uses the fixed code 9999 with operationFailed, again reported as
                // completing and then completed.
                operatorTask.setErrorCompleting(9999, UsdkErrorType.operationFailed, null, null);
                delegate.onTasksUpdated(Arrays.asList(operatorTask));

                operatorTask.setErrorCompleted();
                delegate.onTasksUpdated(Arrays.asList(operatorTask));
                operatorTask = null;
            }
        }
    }

    @Override
    public void sendRequestKeyDataWithArgumentsResponse(int id, UsdkKey key, UsdkErrorType errorType) {
        // Do nothing
    }

    @Override
    public void startTasks(List<UsdkTask> tasks) {
        for (UsdkTask task: tasks) {
            // Commands without a case here produce no update at all.
            switch (task.command) {
                case preload: {
                    task.setSuccessCompleted();
                    delegate.onTasksUpdated(Arrays.asList(task));
                }
                break;

                case detect:
                    task.setNotSupported();
                    delegate.onTasksUpdated(Arrays.asList(task));
                    break;

                case unlock: {
                    operatorTask = task;
                    int id = ++operatorRequestForKeyDataJsonId;
                    delegate.onRequestForKeyDataJson(id, task.key);
                }
                break;

                case lock:
                    task.setNotSupported();
                    delegate.onTasksUpdated(Arrays.asList(task));
                    break;

                case cancel:
                    if (operatorTask != null) {
                        operatorTask.status = UsdkTask.Status.canceled;
                        delegate.onTasksUpdated(Arrays.asList(operatorTask));
                        operatorTask = null;
                        operatorRequestForKeyDataJsonId++;
                    }
                    // The cancel task itself always succeeds, whether or not an unlock was
                    // pending.
                    task.status = UsdkTask.Status.success_completed;
                    delegate.onTasksUpdated(Arrays.asList(task));
                    break;
            }
        }
    }
}

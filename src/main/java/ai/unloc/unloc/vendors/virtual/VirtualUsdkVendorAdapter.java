/*
 * Simulates a lock vendor without hardware. startTasks marks preload tasks completed and every
 * other command running, adds them to a shared list and starts a one-second timer. Each tick of
 * processTasks moves every task one step, reports to the delegate, drops finished tasks and stops
 * the timer once the list is empty. Both methods are synchronized on the adapter, so the timer
 * thread and callers never use the list together. initialize must run first, since the delegate is
 * called without a null check.
 */
package ai.unloc.unloc.vendors.virtual;

import ai.unloc.unloc.usdk.UsdkConfig;
import ai.unloc.unloc.usdk.UsdkErrorType;
import ai.unloc.unloc.usdk.UsdkKey;
import ai.unloc.unloc.usdk.impl.UsdkTask;
import ai.unloc.unloc.usdk.impl.UsdkVendorAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class VirtualUsdkVendorAdapter implements UsdkVendorAdapter {
  private Delegate delegate;

  private List<UsdkTask> tasks = new ArrayList<UsdkTask>();
  /**
   * Null whenever no tick is scheduled; startTasks creates it lazily and processTasks cancels and
   * clears it.
   */
  private Timer processTimer;

  @Override
  public void initialize(Delegate delegate) {
    this.delegate = delegate;
  }

  @Override
  public synchronized void startTasks(List<UsdkTask> tasks) {
    for (UsdkTask task : tasks) {
      switch (task.command) {
          case preload: {
            task.setSuccessCompleted();
            break;
          }
          case detect: {
            task.status = UsdkTask.Status.running;
            break;
          }
          case unlock: {
            task.status = UsdkTask.Status.running;
            break;
          }
          case lock: {
            task.status = UsdkTask.Status.running;
            break;
          }
          case cancel: {
            task.status = UsdkTask.Status.running;
            break;
          }
      }
    }

    // Preload tasks are already completed here but are still added so the delegate sees them; the
    // first tick's cleanup drops them.
    this.tasks.addAll(tasks);
    delegate.onTasksUpdated(this.tasks);

    // Only one timer runs at a time; tasks added meanwhile are picked up on its next tick.
    if (processTimer == null) {
      processTimer = new java.util.Timer();
      processTimer.scheduleAtFixedRate(new TimerTask() {
        @Override
        public void run() {
          processTasks();
        }
      }, 1000, 1000);
    }
  }

  @Override
  public void sendConfig(UsdkConfig config) {

  }

  @Override
  public void sendRequestKeyDataResponse(int dataRequestId, UsdkKey key, UsdkErrorType error) {

  }

  @Override
  public void sendRequestKeyDataWithArgumentsResponse(int dataRequestId, UsdkKey key, UsdkErrorType error) {

  }

  private synchronized void processTasks() {
    List<UsdkTask> previousTasks = new ArrayList<UsdkTask>();
    // A copy of all tasks; removing the current one on each pass leaves only later tasks, e.g. for
    // [A, B, C] at B it holds [C].
    List<UsdkTask> upcomingTasks = new ArrayList<UsdkTask>(this.tasks);

    for (UsdkTask task : this.tasks) {
      upcomingTasks.remove(task);

      boolean hasUnfinishedEarlierTaskSameKey = false;
      for (UsdkTask previousTask : previousTasks) {
        if (previousTask.hasKey(task.key)) {
          switch (previousTask.status) {
              case error_completed: break;
              case success_completed: break;
              case canceled: break;
              default: hasUnfinishedEarlierTaskSameKey = true;
          }
        }
      }

      boolean hasLaterTaskSameKey = false;
      for (UsdkTask upcomingTask : upcomingTasks) {
        if (upcomingTask.hasKey(task.key)) {
          hasLaterTaskSameKey = true;
        }
      }

      switch (task.command) {
          case preload: {
            // do nothing
            break;
          }
          case detect: {
            if (hasLaterTaskSameKey) {
              task.status = UsdkTask.Status.canceled;
            }
            else {
              // Strength climbs 0.1 per tick from null (0.1, 0.2, ...); the step that passes 1.0
              // resets it to 0.1, so detection cycles until a newer task for the key arrives.
              double lastValue = task.data.detectedStrength != null ? task.data.detectedStrength : 0.0;

              task.setDetectedStrength(lastValue + 0.1, null);

              if (task.data.detectedStrength > 1.0) {
                task.setDetectedStrength(0.1, null);
              }
            }
            break;
          }
          case unlock:
          case lock: {
            // With no newer task for the key, a lock or unlock goes one step per tick: strength
            // 0.5, then progress 0.5, then success_completing, then success_completed.
            if (task.status == UsdkTask.Status.running) {
              if (hasLaterTaskSameKey) {
                task.status = UsdkTask.Status.running_and_canceling;
              }
              else {
                if (task.data.detectedStrength == null) {
                  task.setDetectedStrength(0.5, null);
                }
                else if (task.data.operationProgress == null) {
                  task.setOperationProgress(0.5);
                }
                else {
                  task.setSuccessCompleting();
                }
              }
            }
            else if (task.status == UsdkTask.Status.running_and_canceling) {
              // The null check stops the Double unboxing from throwing; a task that already
              // reached progress 0.5 finishes rather than being canceled.
              if (task.data.operationProgress != null && task.data.operationProgress == 0.5) {
                task.setSuccessCompleting();
              }
              else {
                task.setCanceled();
              }
            }
            else if (task.status == UsdkTask.Status.success_completing){
              task.setSuccessCompleted();
            }
            break;
          }
          case cancel: {
            // An earlier task for the key that was canceled earlier in this same pass counts as
            // finished, so the cancel can complete in that tick.
            if (!hasUnfinishedEarlierTaskSameKey) {
              task.setSuccessCompleted();
            }
            break;
          }
      }

      previousTasks.add(task);
    }

    delegate.onTasksUpdated(this.tasks);

    // clear finished tasks
    for (UsdkTask task : new ArrayList<UsdkTask>(this.tasks)) {
      // The loop runs over a copy, so removing from the live list doesn't throw
      // ConcurrentModificationException.
      switch (task.status) {
          case error_completed:
          case success_completed:
          case canceled: {
            this.tasks.remove(task);
            break;
          }
      }
    }

    // stop timer
    if (this.tasks.isEmpty()) {
      // A cancelled Timer cannot schedule again, so the field is cleared for startTasks to create
      // a new one.
      processTimer.cancel();
      processTimer = null;
    }
  }
}

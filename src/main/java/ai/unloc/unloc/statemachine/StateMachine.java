/*
 * Drives a keyed operation through a fixed set of states, reporting progress and metadata to a
 * Delegate that must be set exactly once before start. The constructor connects every state to
 * this machine, checks that each state's named transitions stay inside the set, and derives the
 * progress total. Transitions, events, cancellation and pushed external results (vendor key data,
 * BLE detection, operate confirmation) are handed to Threading.run with the machine's Looper.
 * Reaching the done state ends the machine with no current state. Only one Timer-based timeout
 * exists at a time; it is bound to the state that started it and cancelled on every transition.
 */
package ai.unloc.unloc.statemachine;

import ai.unloc.unloc.statemachine.special.StateMachineAwaitBleDetectState;
import ai.unloc.unloc.statemachine.special.StateMachineAwaitOperateState;
import ai.unloc.unloc.statemachine.special.StateMachineAwaitVendorKeyDataState;
import ai.unloc.unloc.statemachine.special.StateMachineDoneState;
import ai.unloc.unloc.threading.Threading;
import ai.unloc.unloc.usdk.UsdkErrorType;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public final class StateMachine {
  private static final String TAG = "StateMachine";

  public interface Delegate {
    void sendProgress(String keyId, int currentProgress, int maxProgress);

    void sendVendorKeyDataArgumentsRequest(String keyId, Map<String, Object> arguments);
    void cancelVendorKeyDataArgumentsRequest(String keyId);

    void sendMetaVendorForwardData(String keyId, String stateMachineId, String forwardData);
    void sendMetaBattery(String keyId, double batteryValue);
    void sendMetaFirmware(String keyId, String firmwareValue);
  }

  public final String name;
  public final String keyId;
  public final boolean verbose;
  public final Looper thread;

  private final StateMachineState initialState;
  /**
   * Holds the initial state first, then the others, then the done state. Transitions check
   * membership here by reference.
   */
  private final List<StateMachineState> allStates;
  private final StateMachineDoneState doneState;

  /**
   * These two lists run in parallel: the name of each state entered and when it was entered. They
   * feed the timing summary built on reaching done.
   */
  private List<String> printStateHistory = new ArrayList<>();
  private List<Date> printStateTime = new ArrayList<>();

  private StateMachineState currentState;
  private Timer timeoutTimer;

  private int totalProgress;
  private Delegate delegate;

  /**
   * Set by any vendor key data push. Together with null data it marks an error.
   */
  private boolean vendorKeyDataPushed = false;
  private Map<String, Object> vendorKeyData;
  private UsdkErrorType vendorKeyDataError;

  private boolean operateConfirmed = false;
  private boolean operateUnlock = true;
  private Date operateConfirmedTimestamp;
  private Date operateSuccessTimestamp;

  private String bleDetectedDeviceId;

  public Integer errorCode = null;
  public UsdkErrorType errorType = null;
  public String errorMessage = null;

  public final String id = UUID.randomUUID().toString();

  public StateMachine(
          String name,
          String keyId,
          boolean verbose,
          Looper thread,
          StateMachineState initialState,
          List<StateMachineState> otherStates,
          StateMachineDoneState doneState
  ) {
    this.name = name;
    this.keyId = keyId;
    this.verbose = verbose;
    this.thread = thread;

    this.initialState = initialState;

    allStates = new ArrayList<>();
    allStates.add(initialState);
    allStates.addAll(otherStates);
    allStates.add(doneState);
    this.doneState = doneState;
    // Starts at 1 so the total is never zero when no state reports progress.
    this.totalProgress = 1;

    for (StateMachineState state : allStates) {
      state.connectStateMachine(this);

      Map<String, StateMachineState> nextStates = state.getNamedStates();
      for (String namedStateId : state.getNamedStates().keySet()) {
        StateMachineState namedState = nextStates.get(namedStateId);
        // contains uses equals. A named target outside the list is a wiring error, and it aborts
        // construction with an Error.
        if (!allStates.contains(namedState)) {
          throw new Error("STATE " + state + " HAS NAMED STATE " + namedStateId + " NOT IN LIST OF ALL STATES");
        }
      }

      // The done state comes last, so its own progress, if set, becomes the total. Otherwise the
      // total is one more than the highest progress seen. Example: progress 0, 2 and 3 with a done
      // state without progress gives 4.
      if (state.getProgress() != null) {
        if ((state instanceof StateMachineDoneState)) {
          totalProgress = state.getProgress();
        } else {
          if (state.getProgress() + 1 > totalProgress) {
            totalProgress = state.getProgress() + 1;
          }
        }
      }
    }

    if (verbose) {
      String summary = " STATE MACHINE '" + this.name + "' START";
      for (StateMachineState state : allStates) {
        summary += "state " + state.name;
        Map<String, StateMachineState> nextStates = state.getNamedStates();
        for (String namedStateId : nextStates.keySet()) {
          StateMachineState namedState = nextStates.get(namedStateId);
          summary += "    " + namedStateId + " -> " + namedState.name;
        }
      }
    }
  }

  /**
   * Every state, including the current one, gets onCancelInOtherState first. Only the current
   * state then gets onCancel.
   */
  public void cancel() {
    Threading.run(this.thread, () -> {

      for (StateMachineState state : allStates) {
        state.onCancelInOtherState();
      }

      if (currentState != null) {
        currentState.onCancel();
      }
    });
  }

  public void sendMetaVendorForwardData(String forwardData) {
    delegate.sendMetaVendorForwardData(keyId, id, forwardData);
  }

  public void sendMetaBattery(double battery) {
    delegate.sendMetaBattery(keyId, battery);
  }

  public void sendMetaFirmware(String firmware) {
    delegate.sendMetaFirmware(keyId, firmware);
  }

  public void start() {
    if (delegate == null) {
      throw new Error("CAN NOT START WITHOUT DELEGATE");
    }
    changeToState(initialState);
  }

  public void sendVendorKeyDataArgumentsRequest(Map<String, Object> arguments) {
    delegate.sendVendorKeyDataArgumentsRequest(keyId, arguments);
  }

  public void cancelVendorKeyDataArgumentsRequest() {
    delegate.cancelVendorKeyDataArgumentsRequest(keyId);
  }

  public void setDelegate(Delegate delegate) {
    if (this.delegate != null) {
      throw new Error("CAN NOT SET DELEGATE TWICE");
    } else {
      this.delegate = delegate;
    }
  }

  public void changeToState(StateMachineState state) {
    Threading.run(this.thread, () -> {
      // Re-entering the current state is treated as a programming error. A state must move
      // elsewhere.
      if (this.currentState == state) {
        throw new Error("Changing from same state to same state?, to " + state.name + " from " + this.currentState.name);
      }

      if (verbose)
        String.format("[%s] CHANGE TO STATE '%s' from '%s'", name, state.name, currentState != null ? currentState.name : "none");

      // Only states with a progress value report it, paired with the total derived in the
      // constructor.
      if (state.getProgress() != null) {
        delegate.sendProgress(keyId, state.getProgress(), totalProgress);
      }

      printStateHistory.add(state.name);
      printStateTime.add(new Date());

      boolean isInList = false;
      for (StateMachineState named : allStates) {
        if (state == named) {
          isInList = true;
          break;
        }
      }

      if (!isInList) {
        throw new Error("TRIED TO CHANGE TO STATE NOT IN STATE LIST!!!!");
      }

      // This stops a timer started by the old state. Its callback also checks the state, so a late
      // fire is ignored.
      cancelTimeout();

      // The old state is cleared before the next one is entered. While the done state runs onDone
      // there is no current state, so later events and pushes reach no state.
      if (currentState != null) {
        currentState = null;
      }

      // The done state is never made current. It only gets onDone, and the machine ends with
      // currentState null.
      if (state == doneState) {
        doneState.onDone();

        String summary = " STATE MACHINE '" + name + "' DONE";
        if (!printStateHistory.isEmpty()) {
          Date timeStart = printStateTime.get(0);
          // Each entry shows the time until the next state, and the last shows the total since the
          // first. Example: entries at 0, 120 and 300 ms give "A (120ms) -> B (180ms) -> Done
          // (total:300ms)".
          for (int i = 0; i < printStateHistory.size(); i++) {
            String stateName = printStateHistory.get(i);
            Date stateTimestamp = printStateTime.get(i);
            Date nextStateTimestamp = null;
            if (i < printStateTime.size() - 1) {
              nextStateTimestamp = printStateTime.get(i + 1);
            }
            if (nextStateTimestamp != null) {
              long timeDiff = nextStateTimestamp.getTime() - stateTimestamp.getTime();
              summary += " -> " + stateName + " (" + timeDiff + "ms)";
            } else {
              long timeDiff = stateTimestamp.getTime() - timeStart.getTime();
              summary += " -> " + stateName + " (total:" + timeDiff + "ms)";
            }
          }

          if (operateConfirmedTimestamp != null) {
            long confirmDiff = operateConfirmedTimestamp.getTime() - timeStart.getTime();
            String myLine4 = "FROM start to operateConfirm: " + confirmDiff;
          }
          if (operateConfirmedTimestamp != null && operateSuccessTimestamp != null) {
            long confirmSuccessDiff = operateSuccessTimestamp.getTime() - operateConfirmedTimestamp.getTime();
            String myLine3 = "FROM operateConfirm to success: " + confirmSuccessDiff;
          }
        }
      } else {
        // The state is set as current before activate and onStart, so a timeout started there
        // matches this state when it fires.
        currentState = state;
        state.activate();
        currentState.onStart();
      }
    });
  }

  public boolean hasVendorKeyDataError() {
    // An error means a push arrived with null data, whatever newError holds.
    return vendorKeyDataPushed && vendorKeyData == null;
  }

  public boolean hasReceivedVendorKeyData() {
    return vendorKeyDataPushed;
  }

  public Map<String, Object> getVendorKeyData() {
    return vendorKeyData;
  }

  public UsdkErrorType getVendorKeyDataError() {
    return vendorKeyDataError;
  }

  /**
   * The result is stored even when no state is waiting, so a later state can read it through
   * hasReceivedVendorKeyData and getVendorKeyData.
   */
  public void pushVendorKeyData(Map<String, Object> newData, UsdkErrorType newError) {
    Threading.run(this.thread, () -> {
      vendorKeyDataPushed = true;
      vendorKeyData = newData;
      vendorKeyDataError = newError;

      // Only the two awaiting state types are notified; in any other state the data is just kept.
      if (currentState instanceof StateMachineAwaitVendorKeyDataState) {
        StateMachineAwaitVendorKeyDataState state = (StateMachineAwaitVendorKeyDataState) currentState;
        state.onVendorKeyData();
      } else if (currentState instanceof StateMachineAwaitBleDetectState) {
        StateMachineAwaitBleDetectState state = (StateMachineAwaitBleDetectState) currentState;
        state.onVendorKeyData();
      }
    });
  }

  private boolean isCurrentState(StateMachineState inputState) {
    return inputState == currentState;
  }

  private void cancelTimeout() {
    if (timeoutTimer != null) {
      timeoutTimer.cancel();
      timeoutTimer = null;
    }
  }

  /**
   * This replaces any earlier timer. The TimerTask runs on the Timer's own thread and goes back
   * through Threading.run before checking the state.
   */
  public void startTimeout(StateMachineState state, long ms) {
    cancelTimeout();
    timeoutTimer = new Timer();
    timeoutTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        Threading.run(thread, () -> {
          // A timeout from a state that has since been left is ignored.
          boolean stillInSameState = isCurrentState(state);
          if (stillInSameState) {
            state.onTimeout();
          }
        });
      }
    }, ms);
  }

  public void pushEvent(StateMachineEvent event) {
    Threading.run(this.thread, () -> {
      // A local copy keeps the null check and the call on the same state.
      StateMachineState currentState = this.currentState;
      if (currentState != null) {
        currentState.onEvent(event);
      }
    });
  }

  /**
   * The confirmation is recorded even before the operate-await state is reached, so that state can
   * read it later through isOperateConfirmed. Only a state already awaiting is completed
   * immediately.
   */
  public void pushOperateConfirmed(boolean unlock) {
    Threading.run(this.thread, () -> {
      operateConfirmed = true;
      operateConfirmedTimestamp = new Date();
      operateUnlock = unlock;

      if (currentState instanceof StateMachineAwaitOperateState) {
        StateMachineAwaitOperateState state = (StateMachineAwaitOperateState) currentState;
        state.succeed();
      }
    });
  }

  /**
   * Runs on the caller's thread, unlike the other push methods. It only stamps the time used by
   * the done summary.
   */
  public void pushOperateWasSuccessfull() {
    operateSuccessTimestamp = new Date();
  }

  public boolean isOperateConfirmed() {
    return operateConfirmed;
  }

  public boolean isOperateUnlocking() {
    return operateUnlock;
  }

  public void pushBleDeviceDetected(String deviceId) {
    Threading.run(this.thread, () -> {
      // The device id is kept for getBleDetectedDeviceId even when no detect-await state is
      // current.
      bleDetectedDeviceId = deviceId;

      if (currentState instanceof StateMachineAwaitBleDetectState) {
        StateMachineAwaitBleDetectState state = (StateMachineAwaitBleDetectState) currentState;
        state.succeed();
      }
    });
  }

  public String getBleDetectedDeviceId() {
    return bleDetectedDeviceId;
  }

}

/*
 * Base class for one state of a state machine: a subclass does its work in onStart and leaves
 * through succeed, fail, failOperation, failAgain or cancel, each of which hands the matching
 * connected successor state to the owning machine's changeToState. Before any of these runs, the
 * machine and the successor states must be linked through the connect methods. The active flag
 * makes leaving happen at most once: the first exit call clears it, and any later exit call
 * returns early. fail records the error on the shared machine, and failAgain relies on that stored
 * error still being there.
 */
package ai.unloc.unloc.statemachine;

import ai.unloc.unloc.usdk.UsdkErrorType;

import java.util.HashMap;
import java.util.Map;

public abstract class StateMachineState {
    //
    // PUBLIC INTERFACE
    //

    // A name for the state, primarily for logging.
    public final String name;

    /**
     * Field initializers run before this body, so the logTag given here replaces the
     * "StateMachineState" default.
     */
    public StateMachineState(String logTag, String name) {
        this.logTag = logTag;
        this.name = name;
    }

    protected String logTag = "StateMachineState";
    /**
     * Reads stateMachine.verbose, so it throws NullPointerException if called before
     * connectStateMachine; the exit methods call it before their active check.
     */
    protected final void logDebug(String msg) {
        if (stateMachine.verbose) {
            String line = "[" + name + "] " + msg;
        }
    }

    protected final void logError(String msg) {
        String line = "[" + name + "] ERROR: " + msg;
    }

    public abstract void onStart();
    public abstract void onCancel();

    /**
     * Default does nothing; subclasses override it only if they need to react.
     */
    public void onCancelInOtherState() {}

    /**
     * By default every event counts as unexpected; states that expect events must override this.
     */
    public void onEvent(StateMachineEvent event) {
        unexpectedEvent(event);
    }

    /**
     * States that call scheduleTimeout need to override this, or the default reports it as not
     * implemented.
     */
    public void onTimeout() {
        notImplemented("onTimeout");
    }

    final void activate() {
        active = true;
    }

    // Whether a succeed state exists:
    protected final boolean hasSucceedState() {
        return succeedState != null;
    }

    /**
     * Builds a new map on every call and adds only the connected links, so a state with just
     * succeed and fail wired yields two entries.
     */
    public Map<String, StateMachineState> getNamedStates() {
        Map<String, StateMachineState> namedStates = new HashMap<>();
        if (succeedState != null) {
            namedStates.put("succeedState", succeedState);
        }
        if (failState != null) {
            namedStates.put("failState", failState);
        }
        if (cancelState != null) {
            namedStates.put("cancelState", cancelState);
        }
        return namedStates;
    }

    /**
     * Boxed so that null can mean no progress was ever set, which stays distinct from 0.
     */
    private Integer progress = null;

    public final void setProgress(int progress) {
        this.progress = progress;
    }

    public final Integer getProgress() {
        return this.progress;
    }

    //
    // PROTECTED INTERFACE (TO BE USED FROM CHILD CLASSES)
    //

    protected final void cancel() {
        logDebug("doCancel");
        if (!active) {
            // This state has already been left; nothing to do.
            return;
        }
        // Cleared before changeToState, so any nested exit call made during the transition returns
        // early.
        active = false;
        requireCondition(cancelState != null, "no cancelState");
        stateMachine.changeToState(cancelState);
    }

    /**
     * Call "fail...()" instead if you're failing because of a failed operation.
     */
    protected final void fail(int errorCode, UsdkErrorType errorType, String errorMessage) {
        logDebug("doFail " + errorCode + " / " + errorType + " / " + errorMessage);
        if (!active) {
            // In case we're already transitioning to a new state, fail() is a no-op, as one would
            // expect.
            return;
        }
        active = false;
        // Written before the transition so the fail state can read them, and kept for a later
        // failAgain.
        stateMachine.errorCode = errorCode;
        stateMachine.errorType = errorType;
        stateMachine.errorMessage = errorMessage;
        requireCondition(failState != null, "no failState");
        stateMachine.changeToState(failState);
    }

    protected final void failOperation(int errorCode, String errorMessage) {
        fail(errorCode, UsdkErrorType.operationFailed, errorMessage);
    }

    /**
     * Fails with the error already stored on the state machine.
     */
    protected final void failAgain() {
        // Unlike fail, this leaves the stored error fields unchanged and only logs after the
        // active check.
        if (!active) {
            return;
        }
        active = false;

        logDebug("doFailAgain");
        requireCondition(stateMachine.errorCode != null, "doFailAgain, but no errorCode!");
        requireCondition(stateMachine.errorType != null, "doFailAgain, but no errorType!");
        requireCondition(stateMachine.errorMessage != null, "doFailAgain, but no errorMessage!");
        requireCondition(failState != null, "no failState");
        stateMachine.changeToState(failState);
    }

    protected final void succeed() {
        logDebug("doSucceed");
        if (!active) {
            return;
        }
        active = false;
        requireCondition(succeedState != null, "no succeedState");
        stateMachine.changeToState(succeedState);
    }

    protected final StateMachine getStateMachine() {
        return this.stateMachine;
    }

    protected final void scheduleTimeout(int milliseconds) {
        // Passes this state along with the delay to the machine.
        this.stateMachine.startTimeout(this, milliseconds);
    }

    protected final void unexpectedEvent(StateMachineEvent event) {
        logError("UNEXPECTED EVENT " + event);
        requireCondition(false, "onUnexpectedEvent() UNEXPECTED EVENT " + event);
    }

    protected final void notImplemented(String s) {
        logDebug(s + " NOT IMPLEMENTED");
        requireCondition(false, s + " NOT IMPLEMENTED");
    }


    //
    // STATE MACHINE CONNECTIONS
    //

    // Used for determining whether to run transition logic in cancel(), fail() and succeed().
    protected boolean active = false;

    private StateMachine stateMachine;
    private StateMachineState succeedState;
    private StateMachineState failState;
    private StateMachineState cancelState;

    /**
     * Each connect call replaces the previous link, so the last value set wins.
     */
    public final void connectStateMachine(StateMachine stateMachine) {
        this.stateMachine = stateMachine;
    }

    public final void connectSucceedState(StateMachineState succeedState) {
        this.succeedState = succeedState;
    }

    public final void connectFailState(StateMachineState failState) {
        this.failState = failState;
    }

    public final void connectCancelState(StateMachineState cancelState) {
        this.cancelState = cancelState;
    }

    //
    // AUXILIARY FUNCTIONS
    //

    // Conditions are not checked.
    protected final void requireCondition(boolean condition, String message) {
    }
}

/*
 * Branch point that moves the state machine to one of two connected successor states at run time.
 * connectOptionAState and connectOptionBState wire the two targets, and getNamedStates reports
 * them under fixed keys. onStart here only checks that both targets are connected and that no
 * succeed state is set, then schedules a 20-second timeout. The choice itself is made by code that
 * calls switchToOptionA or switchToOptionB.
 */
package ai.unloc.unloc.statemachine.common;

import ai.unloc.unloc.statemachine.StateMachineState;

import java.util.Map;

///
// Switch state
//
// This state is used to branch the statemachine execution in a dynamic way based on some internal state
///

@SuppressWarnings("SpellCheckingInspection")
public class StateMachineSwitchState extends StateMachineState {

    private static final String TAG = "SwitchState";

    private StateMachineState optionAState;
    private StateMachineState optionBState;

    public StateMachineSwitchState(String uniqueId) {
        super(TAG, uniqueId);
    }

    final protected boolean hasOptionAState() {
        return (optionAState != null);
    }

    final protected boolean hasOptionBState() {
        return (optionBState != null);
    }

    /**
     * The active check allows only one switch per activation: it is cleared here, so a second call
     * fails requireCondition.
     */
    final protected void switchToOptionA() {
        logDebug("doOptionA");

        requireCondition(active, "doOptionA when not active");
        active = false;

        requireCondition(optionAState != null, "no optionAState state!");
        getStateMachine().changeToState(optionAState);
    }

    final protected void switchToOptionB() {
        logDebug("doOptionB");

        requireCondition(active, "doOptionB when not active");
        active = false;

        requireCondition(optionBState != null, "no optionBState state!");
        getStateMachine().changeToState(optionBState);
    }

    final public void connectOptionAState(StateMachineState optionAState) {
        this.optionAState = optionAState;
    }

    final public void connectOptionBState(StateMachineState optionBState) {
        this.optionBState = optionBState;
    }

    // StateMachineState

    @Override
    public Map<String, StateMachineState> getNamedStates() {
        // Keys are added only for options that have been connected.
        Map<String, StateMachineState> namedStates = super.getNamedStates();

        if (optionAState != null) {
            namedStates.put("optionAState", optionAState);
        }
        if (optionBState != null) {
            namedStates.put("optionBState", optionBState);
        }
        return namedStates;
    }

    @Override
    public void onStart() {
        // A succeed state is ruled out because the only exits are the two options.
        requireCondition(!hasSucceedState(), "Switch state can NOT have a succeed state");
        requireCondition(hasOptionAState(), "Switch state without a connected optionA?");
        requireCondition(hasOptionBState(), "Switch state without a connected optionB?");

        int defaultSwitchTimeoutMs = 20 * 1000;
        scheduleTimeout(defaultSwitchTimeoutMs);
    }

    @Override
    public void onCancel() {
        // just cancel, we expect this state to do near to nothing

        cancel();
    }

    /**
     * Left empty: there are no counters or requests to stop when a cancel happens in another
     * state.
     */
    @Override
    public void onCancelInOtherState() {}
}

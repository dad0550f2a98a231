/*
 * Base for the final state: onStart and onCancel pass false to requireCondition, which marks both
 * paths as errors, while subclasses supply the finishing work in onDone.
 */
package ai.unloc.unloc.statemachine.special;

import ai.unloc.unloc.statemachine.StateMachineState;

public abstract class StateMachineDoneState extends StateMachineState {

    public StateMachineDoneState() {
        super("DoneState", "done");
    }

    @Override
    public void onStart() {
        requireCondition(false, "WHY??");
    }

    @Override
    public void onCancel() {
        requireCondition(false, "WHY??");
    }

    public abstract void onDone();
}

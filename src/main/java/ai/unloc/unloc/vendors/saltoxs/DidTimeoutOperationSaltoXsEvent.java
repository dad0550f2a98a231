/*
 * Pushed when the SDK failure text reports a timeout; each state fails with its own code.
 */
package ai.unloc.unloc.vendors.saltoxs;

import ai.unloc.unloc.statemachine.StateMachineEvent;

class DidTimeoutOperationSaltoXsEvent implements StateMachineEvent {
    public DidTimeoutOperationSaltoXsEvent() {
    }
}

/*
 * Pushed on an ACCEPTED result; OperateSaltoXsState runs its success action on it.
 */
package ai.unloc.unloc.vendors.saltoxs;

import ai.unloc.unloc.statemachine.StateMachineEvent;

class DidSucceedOperationSaltoXsEvent implements StateMachineEvent {

    public DidSucceedOperationSaltoXsEvent() {
    }
}

/*
 * Pushed when the SDK finds a peripheral; DetectSaltoXsState succeeds on it.
 */
package ai.unloc.unloc.vendors.saltoxs;

import ai.unloc.unloc.statemachine.StateMachineEvent;

class DidDetectDeviceSaltoXsEvent implements StateMachineEvent {
    public DidDetectDeviceSaltoXsEvent() {
    }
}

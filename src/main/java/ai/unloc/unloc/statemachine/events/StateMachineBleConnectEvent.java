/*
 * Immutable event that tells the state machine the outcome of a BLE connect attempt for one
 * device, with a success flag and any exception raised.
 */
package ai.unloc.unloc.statemachine.events;

import ai.unloc.unloc.statemachine.StateMachineEvent;

public class StateMachineBleConnectEvent implements StateMachineEvent {
    public final String deviceId;
    public final boolean success;
    public final Exception exception;

    public StateMachineBleConnectEvent(String deviceId, boolean success, Exception exception) {
        this.deviceId = deviceId;
        this.success = success;
        this.exception = exception;
    }
}

/*
 * Immutable event reporting a BLE disconnect for one device, with a success flag and optional
 * exception; StateMachineAwaitOperateState fails its operation when it receives one.
 */
package ai.unloc.unloc.statemachine.events;

import ai.unloc.unloc.statemachine.StateMachineEvent;

public class StateMachineBleDisconnectEvent implements StateMachineEvent {
    public final String deviceId;
    public final boolean success;
    public final Exception exception;

    public StateMachineBleDisconnectEvent(String deviceId, boolean success, Exception exception) {
        this.deviceId = deviceId;
        this.success = success;
        this.exception = exception;
    }
}

/*
 * Immutable event that passes a BLE data result for one device to the state machine, with a
 * success flag, the received bytes and any exception raised.
 */
package ai.unloc.unloc.statemachine.events;

import ai.unloc.unloc.statemachine.StateMachineEvent;

public class StateMachineBleDataEvent implements StateMachineEvent {
    public final String deviceId;
    public final boolean success;
    public final byte[] bytes;
    public final Exception exception;

    public StateMachineBleDataEvent(String deviceId, boolean success, byte[] bytes, Exception exception) {
        this.deviceId = deviceId;
        this.success = success;
        this.bytes = bytes;
        this.exception = exception;
    }
}

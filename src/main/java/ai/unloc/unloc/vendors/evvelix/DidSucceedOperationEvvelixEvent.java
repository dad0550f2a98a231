/*
 * Marker event that DeviceSession pushes when unlockPrimaryLock returns a result.
 */
package ai.unloc.unloc.vendors.evvelix;

import ai.unloc.unloc.statemachine.StateMachineEvent;

class DidSucceedOperationEvvelixEvent implements StateMachineEvent {
}

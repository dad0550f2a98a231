/*
 * Marker event that DeviceSession pushes when unlockPrimaryLock returns an error.
 */
package ai.unloc.unloc.vendors.evvelix;

import ai.unloc.unloc.statemachine.StateMachineEvent;

class DidFailToOperateEvvelixEvent implements StateMachineEvent {
}

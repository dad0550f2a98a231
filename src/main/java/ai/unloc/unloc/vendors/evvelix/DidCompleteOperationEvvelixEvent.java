/*
 * Marker event that DeviceSession pushes when its held product disconnects.
 */
package ai.unloc.unloc.vendors.evvelix;

import ai.unloc.unloc.statemachine.StateMachineEvent;

class DidCompleteOperationEvvelixEvent implements StateMachineEvent {
}

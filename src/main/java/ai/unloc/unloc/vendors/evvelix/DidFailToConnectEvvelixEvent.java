/*
 * Marker event that DeviceSession pushes when the SDK reports a failed connect.
 */
package ai.unloc.unloc.vendors.evvelix;

import ai.unloc.unloc.statemachine.StateMachineEvent;

class DidFailToConnectEvvelixEvent implements StateMachineEvent {
}

/*
 * Marker event that DeviceSession pushes on the first didConnect after connect.
 */
package ai.unloc.unloc.vendors.evvelix;

import ai.unloc.unloc.statemachine.StateMachineEvent;

class DidConnectDeviceEvvelixEvent implements StateMachineEvent {
}

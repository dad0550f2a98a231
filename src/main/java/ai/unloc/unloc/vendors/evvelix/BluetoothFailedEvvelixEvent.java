/*
 * Marker event that DeviceSession pushes after a Bluetooth failure on its product.
 */
package ai.unloc.unloc.vendors.evvelix;

import ai.unloc.unloc.statemachine.StateMachineEvent;

class BluetoothFailedEvvelixEvent implements StateMachineEvent {
}

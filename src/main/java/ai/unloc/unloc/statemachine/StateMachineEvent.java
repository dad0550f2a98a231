package ai.unloc.unloc.statemachine;

/**
 * Marker type for events passed to the current state through pushEvent.
 */
public interface StateMachineEvent {

}

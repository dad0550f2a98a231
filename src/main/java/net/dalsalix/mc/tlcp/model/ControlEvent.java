package net.dalsalix.mc.tlcp.model;

public class ControlEvent {

    /**
     * ControlEventCodec writes the ordinal, so the order is the wire format; it follows the order
     * in which the code lists the events.
     */
    public enum EventType {
        UserInteractionCompleted,
        UserInteractionCompletedUnauthorized,
        UserInteractionCompletedWithError
    }

    private final EventType eventType;

    public ControlEvent(EventType eventType) {
        this.eventType = eventType;
    }

    public EventType getEventType() {
        return eventType;
    }
}

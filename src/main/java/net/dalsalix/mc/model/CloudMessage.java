package net.dalsalix.mc.model;

/** A push message from the server. */
public class CloudMessage {

    public enum CloudMessageEventType {
        NotificationAvailable
    }

    private CloudMessageEventType eventType;

    public CloudMessage(CloudMessageEventType eventType) {
        this.eventType = eventType;
    }

    public CloudMessageEventType getEventType() {
        return eventType;
    }
}

package net.dalsalix.mc.model;

import java.util.Map;

/** A note from the server to a mobile about one of its keys (the lock, the key, what to do). */
public class Notification {

    public enum NotificationType {
        UpdateRcl,
        UpdatePushRecords,
        DeleteKey,
        RenewKey
    }

    private String id;
    private NotificationType notificationType;
    private String lockId;
    private String mobileKeyId;
    private Map<String, Object> props;

    public String getId() {
        return id;
    }

    public NotificationType getNotificationType() {
        return notificationType;
    }

    public String getLockId() {
        return lockId;
    }

    public String getMobileKeyId() {
        return mobileKeyId;
    }

    public Map<String, Object> getProps() {
        return props;
    }
}

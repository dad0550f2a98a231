package net.dalsalix.mc.model;

/** This device as the server registers it for a user: its id there, device ids and push token. */
public class Mobile {

    private String id;
    private String deviceId;
    private String androidId;
    private String cloudMessagingToken;

    public Mobile(String id, String deviceId, String androidId, String cloudMessagingToken) {
        this.id = id;
        this.deviceId = deviceId;
        this.androidId = androidId;
        this.cloudMessagingToken = cloudMessagingToken;
    }

    public String getId() {
        return id;
    }
}

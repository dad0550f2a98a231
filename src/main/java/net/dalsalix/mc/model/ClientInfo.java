package net.dalsalix.mc.model;

/** Who is calling, as the client-info header tells the server (JSON). */
public class ClientInfo {

    private final String sdkVersion;
    private final String appId;
    private final String appName;
    private final int appVersionCode;
    private final String deviceDescription;

    public ClientInfo(String sdkVersion, String appId, String appName, int appVersionCode, String deviceDescription) {
        this.sdkVersion = sdkVersion;
        this.appId = appId;
        this.appName = appName;
        this.appVersionCode = appVersionCode;
        this.deviceDescription = deviceDescription;
    }
}

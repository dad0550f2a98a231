package net.dalsalix.mc.model;

/** Refresh data wrapped with the id (key) of the identity provider it belongs to, and a format version. */
public class AuthenticationHandlerRegistryRefreshData {

    private final int version;
    private final String key;
    private final String data;

    public AuthenticationHandlerRegistryRefreshData(int version, String key, String data) {
        this.version = version;
        this.key = key;
        this.data = data;
    }

    public int getVersion() {
        return version;
    }

    public String getKey() {
        return key;
    }

    public String getData() {
        return data;
    }
}

package net.dalsalix.mc.model.auth;

/** The access token stored for a user. */
public class AuthStorageData {

    private final String accessToken;

    public AuthStorageData(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}

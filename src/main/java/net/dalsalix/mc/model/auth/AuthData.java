package net.dalsalix.mc.model.auth;

/** A user's authentication: the bearer token for requests and the data to refresh it with. */
public class AuthData {

    private final String bearerToken;
    private final String refreshData;

    public AuthData(String bearerToken, String refreshData) {
        this.bearerToken = bearerToken;
        this.refreshData = refreshData;
    }

    public String getBearerToken() {
        return bearerToken;
    }

    public String getRefreshData() {
        return refreshData;
    }
}

package net.dalsalix.mc.model.auth;

/** A token endpoint's answer (OAuth 2 field names). */
public class TokenExchangeResponse {

    public String access_token;
    public String token_type;
}

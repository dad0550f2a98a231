package net.dalsalix.mc.model;

/** The server's authentication configuration: where and how to exchange a token. */
public class AuthConfig {

    public static class NativeTokenExchange {

        private String endpoint;
        private String grantType;
        private String clientId;

        public String getEndpoint() {
            return endpoint;
        }

        public String getGrantType() {
            return grantType;
        }

        public String getClientId() {
            return clientId;
        }
    }

    private NativeTokenExchange nativeTokenExchange;

    public NativeTokenExchange getNativeTokenExchange() {
        return nativeTokenExchange;
    }
}

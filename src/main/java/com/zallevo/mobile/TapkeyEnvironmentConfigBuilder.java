package com.zallevo.mobile;

import android.content.Context;

import net.dalsalix.mc.common.R;

/**
 * Builder for a TapkeyEnvironmentConfig. It starts from the app's string resources, and each
 * setter overrides one value.
 */
public class TapkeyEnvironmentConfigBuilder {

    private String tenantId;
    private String baseUri;
    private String bleServiceUuid;

    public TapkeyEnvironmentConfigBuilder(Context ctx) {
        // Defaults come from the tk_tenantId, tk_serviceBaseProdUri and tk_ble_service_uuid
        // resources.
        tenantId = ctx.getString(R.string.tk_tenantId);
        baseUri = ctx.getString(R.string.tk_serviceBaseProdUri);
        bleServiceUuid = ctx.getString(R.string.tk_ble_service_uuid);
    }

    /**
     * Builds the {@link TapkeyEnvironmentConfig} from set values on this builder.
     *
     * @return {@link TapkeyEnvironmentConfig}
     */
    public TapkeyEnvironmentConfig build() {
        // The values are copied into the new config when build() runs. Setter calls made
        // afterwards don't affect configs that were already built.
        return new TapkeyEnvironmentConfig() {

            private String tenantId = TapkeyEnvironmentConfigBuilder.this.tenantId;
            private String baseUri = TapkeyEnvironmentConfigBuilder.this.baseUri;
            private String bleServiceUuid = TapkeyEnvironmentConfigBuilder.this.bleServiceUuid;

            @Override
            public String getBaseUri() { return baseUri; }

            @Override
            public String getTenantId() {
                return tenantId;
            }

            @Override
            public String getBleServiceUuid() {
                return bleServiceUuid;
            }
        };
    }

    /**
     * Sets the base URI of your environment to connect to.
     *
     * @param baseUri base URI to set
     * @return this {@link TapkeyEnvironmentConfigBuilder}
     */
    public TapkeyEnvironmentConfigBuilder setBaseUri(String baseUri) {
        this.baseUri = baseUri;
        return this;
    }

    /**
     * Sets the BLE service UUID.
     *
     * @param bleServiceUuid BLE service UUID
     * @return this {@link TapkeyEnvironmentConfigBuilder}
     */
    public TapkeyEnvironmentConfigBuilder setBleServiceUuid(String bleServiceUuid) {
        this.bleServiceUuid = bleServiceUuid;
        return this;
    }

    /**
     * Sets the tenant ID.
     *
     * @param tenantId tenant ID to set
     * @return this {@link TapkeyEnvironmentConfigBuilder}
     */
    public TapkeyEnvironmentConfigBuilder setTenantId(String tenantId) {
        this.tenantId = tenantId;
        return this;
    }
}

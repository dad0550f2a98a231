/*
 * Builds the REST endpoint URLs for the backend from a base URI and an optional tenant ID held in
 * a TapkeyEndpointConfig. Most public getters follow the same chain. getBaseUriBuilder adds the
 * tenant query parameter and getBaseApiUriBuilder appends api/v1. Helpers such as getOwnersBaseUri
 * or getMobileBaseUri then add resource segments, and each getter appends its own segments and
 * query parameters before rendering with toString. Binary or Base64 identifiers are turned into
 * URL-safe Base64 before they enter a path or query. The config is the only shared state and is
 * read again for every URL built.
 */
package net.dalsalix.mc.rest;

import android.util.Base64;

import com.zallevo.mobile.TapkeyEndpointConfig;

public class UriFactory {

    /**
     * Sent as the "pv" query parameter by the card bind, lock bind, lock sync, unbind,
     * provisioning, unformat and card synchronize URLs; every instance uses the same value "2".
     */
    private final String WebSocketProtocolVersion = "2";

    /**
     * Source of base URI and tenant ID; both are read anew each time a URL is built, so a config
     * whose values change affects later URLs.
     */
    private final TapkeyEndpointConfig config;

    public UriFactory(TapkeyEndpointConfig config){
        this.config = config;
    }

    /**
     * Wraps the two fixed strings in an anonymous config so the rest of the class only deals with
     * TapkeyEndpointConfig; a null tenantId means no tenant parameter is ever added.
     */
    public UriFactory(String baseUri, String tenantId){
        this.config = new TapkeyEndpointConfig() {
            @Override
            public String getBaseUri() {
                return baseUri;
            }

            @Override
            public String getTenantId() {
                return tenantId;
            }
        };
    }

    /**
     * Takes standard Base64 text, decodes it to bytes and re-encodes it URL-safe. Example: "+/8="
     * decodes to the bytes 0xFB 0xFF and comes back as "-_8=", since URL_SAFE swaps '+' and '/'
     * for '-' and '_'. Text that isn't valid Base64 makes Base64.decode throw
     * IllegalArgumentException.
     */
    private static String encodeBase64UrlParameter(String value) {
        byte[] byteArray = Base64.decode(value, Base64.DEFAULT);
        return encodeBase64UrlParameter(byteArray);
    }

    /**
     * NO_WRAP keeps the output on one line, as a line break inside a path segment or query value
     * would corrupt the URL; '=' padding is kept because NO_PADDING is not set.
     */
    private static String encodeBase64UrlParameter(byte[] value) {
        return Base64.encodeToString(value, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /**
     * Default API root: the tenant parameter is included whenever the config has one.
     */
    private UriBuilder getBaseApiUriBuilder() {
        return getBaseApiUriBuilder(true);
    }

    private UriBuilder getBaseApiUriBuilder(boolean includeTenantInBaseUri) {
        return this.getBaseUriBuilder(includeTenantInBaseUri)
                .appendPath("api")
                .appendPath("v1");
    }

    /**
     * The tenant ID goes into query parameter "t" only when requested and non-null;
     * getBaseApiUriPath is the only caller chain that passes false.
     */
    private UriBuilder getBaseUriBuilder(boolean includeTenantInBaseUri) {

        UriBuilder uriBuilder =  new UriBuilder(this.config.getBaseUri());

        if(includeTenantInBaseUri && this.config.getTenantId() != null) {
            uriBuilder.appendQueryParameter("t", this.config.getTenantId());
        }

        return uriBuilder;
    }

    /**
     * Shared root for the bound-card endpoints (erase, grants, available locks and the card
     * itself); this cardUid is inserted as given, unlike the byte[] card UIDs elsewhere, which are
     * Base64-encoded first.
     */
    private UriBuilder getBoundCardBaseUri(String ownerId, String cardUid) {
        return this.getOwnersBaseUri(ownerId)
                .appendPath("BoundCards")
                .appendPath(cardUid);
    }

    private UriBuilder getBoundLocksBaseUri(String ownerId) {
        return this.getOwnersBaseUri(ownerId)
                .appendPath("BoundLocks");
    }

    /**
     * Root shared by getLockSyncUri and getLockUnbindUri.
     */
    private UriBuilder getLockSyncBaseUri() {
        return this.getBaseApiUriBuilder()
                .appendPath("Direct")
                .appendPath("LockSync");
    }

    private UriBuilder getManufacturersBaseUri(String manufacturerId) {
        return this.getBaseApiUriBuilder()
                .appendPath("Manufacturers")
                .appendPath(manufacturerId);
    }

    private UriBuilder getMobileBaseUri(String mobileId) {
        // The appendPath return values are ignored here, so this relies on the builder being
        // changed in place rather than copied.
        UriBuilder uriBuilder = this.getBaseApiUriBuilder();
        uriBuilder.appendPath("Mobiles");
        uriBuilder.appendPath(mobileId);
        return uriBuilder;
    }

    private UriBuilder getMobileLockBaseUri(String mobileId, String lockId) {

        // The lock ID arrives as standard Base64 and is re-encoded URL-safe before becoming a path
        // segment, because a '/' in the standard form would split the segment.
        final String lockIdB64 = encodeBase64UrlParameter(lockId);

        return this.getMobileBaseUri(mobileId)
                .appendPath("Locks")
                .appendPath(lockIdB64);
    }

    private UriBuilder getOwnerBaseUriBuilder() {
        return this.getBaseApiUriBuilder()
                .appendPath("Owners");
    }

    private UriBuilder getOwnersBaseUri(String ownerId) {
        return this.getOwnerBaseUriBuilder()
                .appendPath(ownerId);
    }

    private UriBuilder getPhysicalLocksBaseUri(String ownerId) {
        return this.getOwnersBaseUri(ownerId)
                .appendPath("PhysicalLocks");
    }

    private UriBuilder getUserBaseUri(String userId) {
        // As in getMobileBaseUri, the builder is relied on to change in place, since the
        // appendPath results are dropped.
        UriBuilder uriBuilder = this.getBaseApiUriBuilder();
        uriBuilder.appendPath("Users");
        uriBuilder.appendPath(userId);
        return uriBuilder;
    }

    private UriBuilder getUserMobileBaseUri(String userId) {
        return this.getUserBaseUri(userId)
                .appendPath("Mobiles");
    }

    /**
     * Auth appears twice in the path, as it also does in the authentication and user-info URLs.
     */
    public String getAuthConfigUri() {
        return this.getBaseApiUriBuilder()
                .appendPath("Auth")
                .appendPath("Auth")
                .appendPath("Config")
                .toString();
    }

    public String getAuthenticationUri() {
        return this.getBaseApiUriBuilder()
                .appendPath("Auth")
                .appendPath("Auth")
                .appendPath("Authenticate2")
                .toString();
    }

    /**
     * Gives the api/v1 root without the "t" tenant parameter, for callers that need the bare path.
     */
    public String getBaseApiUriPath() {
        return this.getBaseApiUriBuilder(false).toString();
    }

    /**
     * Returns the configured base unchanged, with neither api/v1 nor the tenant parameter.
     */
    public String getBaseUri() {
        return this.config.getBaseUri();
    }

    /**
     * Example: card UID bytes 0xFB 0xFF give the segment value -_8=, so the path runs Owners,
     * ownerId, BoundCards, $, Bind, -_8=, with pv=2 added next to any tenant parameter.
     */
    public String getBindCardUri(String ownerId, byte[] cardUid) {

        final String cardUidB64 = encodeBase64UrlParameter(cardUid);

        return this.getOwnersBaseUri(ownerId)
                .appendPath("BoundCards")
                .appendPath("$")
                .appendPath("Bind")
                .appendPath(cardUidB64)
                .appendQueryParameter("pv", this.WebSocketProtocolVersion)
                .toString();
    }

    public String getBoundCardEraseUri(String ownerId, String cardUid) {

        return this.getBoundCardBaseUri(ownerId, cardUid)
                .appendPath("Erase")
                .toString();
    }

    public String getBoundCardUri(String ownerId, String cardUid) {
        return this.getBoundCardBaseUri(ownerId, cardUid).toString();
    }

    public String getBoundLocksUri(String ownerId) {
        return this.getBoundLocksBaseUri(ownerId).toString();
    }

    public String getCardAvailableLocksUri(String ownerId, String cardUid) {
        return this.getBoundCardBaseUri(ownerId, cardUid)
                .appendPath("AvailableLocks")
                .toString();
    }

    public String getConfigUri() {
        return this.getBaseApiUriBuilder()
                .appendPath("Config")
                .toString();
    }

    public String getCreateMobileUri(String userId) {
        return this.getUserMobileBaseUri(userId).toString();
    }

    /**
     * Notification IDs, like key IDs in getGetKeyUri, go through appendEncodedPath rather than
     * appendPath; completed is written as "true" or "false".
     */
    public String getDeleteNotification(String mobileId, String notificationId, boolean completed) {

        return this.getMobileBaseUri(mobileId)
                .appendPath("Notifications")
                .appendEncodedPath(notificationId)
                .appendQueryParameter("completed", Boolean.toString(completed))
                .toString();
    }

    /**
     * The lock ID travels as a URL-safe Base64 query parameter, while firmwareId is a plain path
     * segment.
     */
    public String getDownloadFirmwareUri(String tlcpLockId, String firmwareId) {

        final String tlcpLockIdBase64 = encodeBase64UrlParameter(tlcpLockId);

        return this.getBaseApiUriBuilder()
                .appendPath("Firmwares")
                .appendPath(firmwareId)
                .appendPath("package")
                .appendQueryParameter("tlcpLockId", tlcpLockIdBase64)
                .toString();
    }

    public String getFirmwareInfoUri(String firmwareId) {
        return this.getBaseApiUriBuilder()
                .appendPath("Firmwares")
                .appendPath(firmwareId)
                .toString();
    }

    public String getGetBoundCardGrantsUri(String ownerId, String cardUid) {

        return this.getBoundCardBaseUri(ownerId, cardUid)
                .appendPath("Grants")
                .toString();
    }

    public String getGetCardByUidUri(String userId, byte[] cardUid) {

        final String cardUidB64 = encodeBase64UrlParameter(cardUid);

        return this.getUserBaseUri(userId)
                .appendPath("CardUids")
                .appendPath(cardUidB64)
                .toString();
    }

    public String getGetKeyUri(String mobileId, String keyId) {
        return this.getMobileBaseUri(mobileId)
                .appendPath("Keys")
                .appendEncodedPath(keyId)
                .toString();
    }

    public String getGetNotificationsUri(String mobileId) {
        return this.getMobileBaseUri(mobileId)
                .appendPath("Notifications")
                .toString();
    }

    /**
     * A null manufacturerId drops the last path segment, so the path ends at $/Bind; otherwise it
     * is re-encoded URL-safe like other Base64 IDs. Example: authorizeOwner true and force false
     * add authorizeOwner=true, force=false and pv=2.
     */
    public String getLockBindUri(String ownerId, String manufacturerId, boolean authorizeOwner, boolean force) {

        UriBuilder uriBuilder = this.getPhysicalLocksBaseUri(ownerId)
                .appendPath("$")
                .appendPath("Bind");

        if (manufacturerId != null)
            uriBuilder = uriBuilder.appendPath(encodeBase64UrlParameter(manufacturerId));

        return uriBuilder.appendQueryParameter("authorizeOwner", authorizeOwner ? "true" : "false")
                .appendQueryParameter("force", force ? "true" : "false")
                .appendQueryParameter("pv", this.WebSocketProtocolVersion)
                .toString();
    }

    /**
     * pv is always added; the owner ID is an optional "hint" parameter that is left out when null.
     */
    public String getLockSyncUri(String primaryOwnerId) {
        UriBuilder uriBuilder = this.getLockSyncBaseUri()
                .appendPath("Synchronize")
                .appendQueryParameter("pv", this.WebSocketProtocolVersion);

        if (primaryOwnerId != null)
            uriBuilder = uriBuilder.appendQueryParameter("hint", primaryOwnerId);

        return uriBuilder.toString();
    }

    public String getLockUnbindUri(String lockId) {

        UriBuilder uriBuilder = this.getLockSyncBaseUri()
                .appendPath("Unbind")
                .appendQueryParameter("pv", this.WebSocketProtocolVersion);

        // The lockId is Base64-decoded and re-encoded into the "lockId" parameter. A null
        // value leaves the parameter out.
        if (lockId != null)
            uriBuilder = uriBuilder.appendQueryParameter("lockId", encodeBase64UrlParameter(lockId));

        return uriBuilder.toString();
    }

    public String getOwnerBaseUri() {
        return this.getOwnerBaseUriBuilder().toString();
    }

    public String getOwnerGrantsDeleteFromCardUri(String ownerId, String grantId) {
        return this.getOwnersBaseUri(ownerId)
                .appendPath("Grants")
                .appendPath(grantId)
                .appendPath("DeleteFromCard")
                .toString();
    }

    public String getOwnerGrantsUri(String ownerId) {
        return this.getOwnersBaseUri(ownerId)
                .appendPath("Grants")
                .toString();
    }

    public String getPassThroughUri() {
        return this.getBaseApiUriBuilder()
                .appendPath("Direct")
                .appendPath("Ttcp")
                .toString();
    }

    /**
     * Provisioning and unformatting share the Manufacturers, id, Provisioning, $ prefix and differ
     * only in the action segment before the URL-safe card UID.
     */
    public String getProvisionCardUri(String ownerId, byte[] cardUid) {

        final String cardUidB64 = encodeBase64UrlParameter(cardUid);

        return this.getManufacturersBaseUri(ownerId)
                .appendPath("Provisioning")
                .appendPath("$")
                .appendPath("ProvisionCard")
                .appendPath(cardUidB64)
                .appendQueryParameter("pv", this.WebSocketProtocolVersion)
                .toString();
    }

    /**
     * lastRcl is optional: null omits the parameter, while 42 adds lastRcl=42. The lock ID must be
     * standard Base64, as getMobileLockBaseUri requires.
     */
    public String getRefreshRclUri(String mobileId, String lockId, Long lastRcl) {

        final UriBuilder uriBuilder = this.getMobileLockBaseUri(mobileId, lockId)
                .appendPath("Rcl");

        if (lastRcl != null) {
            uriBuilder.appendQueryParameter("lastRcl", lastRcl.toString());
        }

        return uriBuilder.toString();
    }

    /**
     * maxProtocolVersion is written in decimal, for example 3 becomes maxProtocolVersion=3.
     */
    public String getRequestKeyUri(String mobileId, int maxProtocolVersion) {

        return this.getMobileBaseUri(mobileId)
                .appendPath("Keys")
                .appendPath("$")
                .appendPath("Request")
                .appendQueryParameter("maxProtocolVersion", Integer.toString(maxProtocolVersion))
                .toString();
    }

    /**
     * This path does not pass through Owners or Users; the URL-safe card UID alone identifies the
     * card, with Cards appearing both before and after it.
     */
    public String getSynchronizeCardUri(byte[] cardUid) {

        final String cardUidB64 = encodeBase64UrlParameter(cardUid);

        return this.getBaseApiUriBuilder()
                .appendPath("Cards")
                .appendPath(cardUidB64)
                .appendPath("Cards")
                .appendPath("$")
                .appendPath("Synchronize")
                .appendQueryParameter("pv", this.WebSocketProtocolVersion)
                .toString();
    }

    public String getUnformatCardUri(String ownerId, byte[] cardUid) {

        final String cardUidB64 = encodeBase64UrlParameter(cardUid);

        return this.getManufacturersBaseUri(ownerId)
                .appendPath("Provisioning")
                .appendPath("$")
                .appendPath("UnformatCard")
                .appendPath(cardUidB64)
                .appendQueryParameter("pv", this.WebSocketProtocolVersion)
                .toString();
    }

    /**
     * Same path as getCreateMobileUri, plus the mobile ID segment.
     */
    public String getUpdateMobileUri(String userId, String mobileId) {

        return this.getUserMobileBaseUri(userId)
                .appendPath(mobileId)
                .toString();
    }

    public String getUpdatePushRecordsUri(String mobileId, String lockId) {

        return this.getMobileLockBaseUri(mobileId, lockId)
                .appendPath("PushPackages")
                .toString();
    }

    public String getUserGrantUri(String userId, String grantId) {
        return this.getUserBaseUri(userId)
                .appendPath("UserGrants")
                .appendPath(grantId)
                .toString();
    }

    /**
     * includeOwner=true is added only when asked; false leaves the parameter out rather than
     * sending false.
     */
    public String getUserInfoUri(boolean includeOwner) {
        UriBuilder uriBuilder = this.getBaseApiUriBuilder()
                .appendPath("Auth")
                .appendPath("Auth")
                .appendPath("UserInfo");

        if(includeOwner)
            uriBuilder.appendQueryParameter("includeOwner","true");

        return  uriBuilder.toString();
    }
}

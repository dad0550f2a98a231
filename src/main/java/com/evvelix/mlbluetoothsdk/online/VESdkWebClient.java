/*
 * Gets firmware-update data, the latest audit event index and firmware-completion confirmation
 * from the SDK web API for a device, through one shared client. Each public method builds a
 * request model and hands it to AsyncJob's background execution. There, a private worker gets a
 * token from getValidToken, makes a blocking Retrofit call and reports exactly one result or
 * exception to the MLCommandCallback. The authentication response is cached in the singleton and
 * reused until it comes within a minute of its expiry.
 */
package com.evvelix.mlbluetoothsdk.online;

import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.license.LicenseManager;
import com.evvelix.mlbluetoothsdk.online.apis.VESdkWebAPI;
import com.evvelix.mlbluetoothsdk.online.models.AuditEventIndexRequest;
import com.evvelix.mlbluetoothsdk.online.models.AuditEventIndexResponse;
import com.evvelix.mlbluetoothsdk.online.models.AuthRequest;
import com.evvelix.mlbluetoothsdk.online.models.AuthResponse;
import com.evvelix.mlbluetoothsdk.online.models.FirmwareUpdate;
import com.evvelix.mlbluetoothsdk.online.models.FirmwareUpdateComplete;
import com.evvelix.mlbluetoothsdk.online.models.FirmwareUpdateGetRequest;
import com.evvelix.mlbluetoothsdk.utility.AsyncJob;
import com.evvelix.mlbluetoothsdk.utility.DateUtility;

import java.text.ParseException;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Response;

public class VESdkWebClient {

    /**
     * Retrofit proxy built once in the constructor from VESdkWebAPI's shared retrofit instance;
     * every request in this class goes through it.
     */
    private VESdkWebAPI api;
    private static volatile VESdkWebClient instance = null;
    /**
     * Safety margin: a token counts as stale once its expiry is less than 60,000 ms (one minute)
     * away.
     */
    private  long tokenExpiryMarginMs = 60000;


    /**
     * Last successful authentication; only getValidToken writes it, and it is replaced only when a
     * new authentication returns a body.
     */
    private AuthResponse cachedAuth;

    private VESdkWebClient() {
        api = VESdkWebAPI.retrofit.create(VESdkWebAPI.class);
    }
    /**
     * Runs on the background job, so the blocking execute() is allowed; Retrofit leaves body()
     * null for non-2xx responses, which lands in the else branch.
     */
    private void fetchFirmwareUpdate(FirmwareUpdateGetRequest request, final MLCommandCallback callback) {
        String productToken = getValidToken();
        if (productToken != null) {
            Call<FirmwareUpdate> call = api.getFirmwareUpdate(productToken, request);
            try {
                Response<FirmwareUpdate> response = call.execute();
                FirmwareUpdate res = response.body();
                if (res != null) {
                    callback.result(res,null);
                } else {
                    // The returned token is discarded: this only re-authenticates if the cached
                    // token has gone stale, so the next request starts with a fresh one.
                    getValidToken();
                    callback.result(null, new Exception("Failed to get Firmware Update"));
                }

            } catch (Exception x) {
                getValidToken();
                callback.result(null,x);
            }

        } else {
            callback.result(null,new Exception("Online Service Unavailable"));
        }
    }

    /**
     * Synchronized on the class, so concurrent first calls create exactly one instance; the
     * volatile field publishes it to other threads.
     */
    public static synchronized VESdkWebClient getClient() {
        if (instance == null) {
            instance = new VESdkWebClient();
            // Authenticates ahead of the first request; instance is already assigned at this
            // point, which warmUpToken depends on.
            AsyncJob.doInBackground(VESdkWebClient::warmUpToken);
        }
        return instance;
    }
    private static void warmUpToken() {
        instance.getValidToken();
    }
    /**
     * Returns the cached token while fresh; otherwise makes up to 5 authentication attempts and
     * returns null when all fail, which callers report as "Online Service Unavailable".
     */
    private String getValidToken() {
        if (isTokenFresh(cachedAuth)) return cachedAuth.apiToken;
        AuthResponse response = null;
        int count = 0;
        while (response == null && count < 5) {
            try {
                AuthRequest request = new AuthRequest();
                // A failure reading the license is caught below just like a network failure and
                // simply uses up one attempt.
                request.license = LicenseManager.getWebApiLicense().Li;
                request.password = LicenseManager.getWebApiLicense().Pw;
                Call<AuthResponse> call = api.authenticate(request);
                response = call.execute().body();
            } catch (Exception ignored) {
            }
            count++;
            try {
                // The sleep follows every attempt, successful or not, so a fresh authentication
                // returns after at least 500 ms; 5 failures take about 2.5 s plus request time.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // An interrupt drops that attempt's response, so the loop keeps trying until count
                // reaches 5.
                response = null;
            }
        }
        if (response != null) cachedAuth = response;
        return response != null ? response.apiToken : null;
    }
    /**
     * Returns at once; the callback fires later on the background thread with either a
     * FirmwareUpdate or an exception.
     */
    public void getFirmwareUpdateData(String deviceId, int currentFirmwareVersion, MLCommandCallback<FirmwareUpdate> callback) {
        FirmwareUpdateGetRequest request = new FirmwareUpdateGetRequest();
        request.deviceIdentifier = deviceId;
        request.firmwareVersion = currentFirmwareVersion;
        AsyncJob.doInBackground(() -> fetchFirmwareUpdate(request, callback));

    }
    public void getWebsAuditCounter(String deviceIdentifier, MLCommandCallback<AuditEventIndexResponse> callback) {
        AuditEventIndexRequest request = new AuditEventIndexRequest();
        request.deviceIdentifier = deviceIdentifier;
        AsyncJob.doInBackground(() -> fetchAuditCounter(request, callback));

    }
    /**
     * Follows the same token, execute and callback sequence as fetchFirmwareUpdate, with an
     * audit-counter-specific error message.
     */
    private void fetchAuditCounter(AuditEventIndexRequest request, final MLCommandCallback callback) {
        String productToken = getValidToken();
        if (productToken != null) {
            Call<AuditEventIndexResponse> call = api.getLatestAuditEventIndex(productToken, request);
            try {
                Response<AuditEventIndexResponse> response = call.execute();
                AuditEventIndexResponse res = response.body();
                if (res != null) {
                    callback.result(res, null);
                } else {
                    getValidToken();
                    callback.result(null, new Exception("Failed to get Audit Ctr"));
                }
            } catch (Exception x) {
                getValidToken();
                callback.result(null,x);
            }
        } else {
            callback.result(null,new Exception("Online Service Unavailable"));
        }
    }
    public void verifyFirmwareUpdate(String deviceIdentifier, int firmwareVerison, MLCommandCallback<Boolean> callback) {
        FirmwareUpdateComplete request = new  FirmwareUpdateComplete();
        request.deviceIdentifier = deviceIdentifier;
        request.firmwareVersion = firmwareVerison;
        AsyncJob.doInBackground(() -> postFirmwareComplete(request, callback));
    }
    /**
     * Success depends only on the HTTP status being 2xx; the response body is ignored and the
     * callback receives true.
     */
    private void postFirmwareComplete(FirmwareUpdateComplete updateComplete, final MLCommandCallback callback) {
        String productToken = getValidToken();
        if (productToken != null) {
            Call<FirmwareUpdateComplete> call = api.postFirmwareUpdatecomplete(productToken, updateComplete);
            try {
                Response<FirmwareUpdateComplete> response = call.execute();
                Boolean res = response.isSuccessful();
                if (res) {
                    callback.result(res, null);
                } else {
                    getValidToken();
                    callback.result(null, new Exception("Failed to validate Firmware Update"));
                }
            } catch (Exception x) {
                getValidToken();
                callback.result(null,x);
            }
        } else {
            callback.result(null,new Exception("Online Service Unavailable"));
        }
    }
    /**
     * Example: an expiry 45 s from now is not after now plus 60 s, so the result is false and a
     * new token is requested; an unparseable expiry also returns false.
     */
    private boolean isTokenFresh(AuthResponse response) {
        if (response == null) return false;
        try {
            Date tokDate = DateUtility.dateFromString(response.tokenExpires);
            Date expiry = new Date(new Date().getTime() + tokenExpiryMarginMs);
            return tokDate.after(expiry);
        } catch (ParseException p) {
            return false;
        }
    }
}

/*
 * Uploads device audit trails and encounter events to a per-region telemetry service, with a
 * separate API proxy, credentials and cached token for each region. The singleton's constructor
 * builds the credential and API maps from LicenseManager once. Each public send method moves the
 * work to AsyncJob's background execution, where a regional token is obtained (authenticating if
 * needed) and the upload is queued asynchronously with Retrofit. Token reads and writes are
 * guarded by the instance monitor. Any response other than 204 clears that region's token and
 * re-authenticates before the error reaches the callback.
 */
package com.evvelix.mlbluetoothsdk.online;

import androidx.annotation.NonNull;

import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.enums.MLRegion;
import com.evvelix.mlbluetoothsdk.license.ApiAuthModel;
import com.evvelix.mlbluetoothsdk.license.LicenseManager;
import com.evvelix.mlbluetoothsdk.online.apis.VETelemetryAPI;
import com.evvelix.mlbluetoothsdk.online.models.AuthRequest;
import com.evvelix.mlbluetoothsdk.online.models.AuthResponse;
import com.evvelix.mlbluetoothsdk.online.models.DeviceAuditTrail;
import com.evvelix.mlbluetoothsdk.online.models.EncounterAuditTrail;
import com.evvelix.mlbluetoothsdk.online.module.TelemetryModule;
import com.evvelix.mlbluetoothsdk.utility.AsyncJob;
import com.evvelix.mlbluetoothsdk.utility.DateUtility;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VETelemetryClient {

    private static volatile VETelemetryClient instance = null;
    /**
     * Static but filled by the constructor, so the static authenticateRegion can only use it after
     * the first getClient call.
     */
    private static volatile HashMap<MLRegion, VETelemetryAPI> apiByRegion;
    /**
     * Copy of LicenseManager's models taken at construction; later license changes do not reach
     * this client.
     */
    private static volatile HashMap<MLRegion, ApiAuthModel> authModelByRegion;
    /**
     * Per-region cached authentication; entries are added by getTokenForRegion and removed after a
     * non-204 upload response.
     */
    private HashMap<MLRegion, AuthResponse> tokenByRegion;
    private long baseDelayMs = 1000;
    /**
     * Derived margin: 2 × 1000 = 2000 ms, so a token expiring 1.5 s from now is already treated as
     * stale.
     */
    private long tokenExpiryMarginMs = 2 * baseDelayMs;

    private VETelemetryClient() {
        authModelByRegion = new HashMap<>(LicenseManager.getApiAuthModels());
        tokenByRegion = new HashMap<>();

        apiByRegion = new HashMap<>();
        // Only models with a Url get an API; a region without one is absent from apiByRegion, and
        // uploads for it fail when the lookup below returns null.
        for (ApiAuthModel model : authModelByRegion.values()) {
            if (model.Url != null) {
                VETelemetryAPI telemAPI = new TelemetryModule(model.Url).retrofit.create(VETelemetryAPI.class);
                MLRegion mlRegion = MLRegion.fromString(model.R);
                apiByRegion.put(mlRegion, telemAPI);
            }
        }
    }
    /**
     * Synchronized, so concurrent uploads for a region wait for one authentication instead of each
     * starting their own; at most 5 attempts.
     */
    private synchronized String getTokenForRegion(MLRegion rgn) {
        AuthResponse tokenCached = tokenByRegion.get(rgn);
        if (isTokenFresh(tokenCached)) return tokenCached.apiToken;
        AuthResponse tokResponse = null;
        int count = 0;
        while (tokResponse == null && count < 5) {
            tokResponse = authenticateRegion(rgn);
            count++;
            // Unlike the web client, the 500 ms pause comes only after a failed attempt, so a
            // successful first attempt returns without waiting.
            if (tokResponse == null) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    tokResponse = null;
                }
            } else {
                tokenByRegion.put(rgn, tokResponse);
            }
        }
        return tokResponse != null ? tokResponse.apiToken : null;
    }

    public static synchronized VETelemetryClient getClient() {
        if (instance == null) {
            instance = new VETelemetryClient();
        } else if (instance.tokenByRegion == null) {
            instance.tokenByRegion = new HashMap<>();
        }
        return instance;
    }


    public void sendAuditTrail(MLRegion rgn, DeviceAuditTrail auditTrail, MLCommandCallback<String> callback) {
        AsyncJob.doInBackground(() -> uploadAuditTrail(rgn, auditTrail, callback));
    }

    /**
     * The token is fetched on the background thread, while the HTTP call itself is queued and
     * answered through Retrofit's Callback.
     */
    private void uploadEncounters(MLRegion rgn, EncounterAuditTrail auditTrail, final MLCommandCallback callback) {
        String productToken = getTokenForRegion(rgn);
        if (productToken != null) {
            try {
                // A null API for the region throws here; the catch below passes that exception to
                // the callback, and no request is sent.
                Call<String> teleCall = apiByRegion.get(rgn).uploadEncounterEvents(productToken, auditTrail);
                teleCall.enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                        // Only 204 counts as success: even a 200 clears the cached token and
                        // triggers re-authentication.
                        if (response.code() != 204) {
                            // Same monitor as getTokenForRegion, so the removal cannot interleave
                            // with a token refresh.
                            synchronized (VETelemetryClient.this) {
                                tokenByRegion.remove(rgn);
                            }
                            getTokenForRegion(rgn);
                            callback.result(null, new Exception("Http Error code " + response.code()));
                        } else {
                            // On success the callback receives the region that was uploaded for,
                            // not a message.
                            callback.result(rgn, null);
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                        // The cached token is not cleared here, so this re-authenticates only if
                        // that token has gone stale.
                        getTokenForRegion(rgn);
                        callback.result(null, new Exception(t.getLocalizedMessage()));
                    }
                });
            } catch (Exception ex) {
                callback.result(null, ex);
            }

        } else {
            callback.result(null, new Exception("Online Services Unavailable"));
        }
    }

    public void sendEncounterEvents(MLRegion rgn, EncounterAuditTrail auditTrail, MLCommandCallback<MLRegion> callback) {
        AsyncJob.doInBackground(() -> uploadEncounters(rgn, auditTrail, callback));
    }

    /**
     * Same flow as uploadEncounters, but it calls uploadEvents and reports the string "Success" on
     * a 204.
     */
    private void uploadAuditTrail(MLRegion rgn, DeviceAuditTrail auditTrail, final MLCommandCallback callback) {
        String productToken = getTokenForRegion(rgn);
        if (productToken != null) {
            try {
                Call<String> teleCall = apiByRegion.get(rgn).uploadEvents(productToken, auditTrail);
                teleCall.enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                        if (response.code() != 204) {
                            synchronized (VETelemetryClient.this) {
                                tokenByRegion.remove(rgn);
                            }
                            getTokenForRegion(rgn);
                            callback.result(null, new Exception("Http Error code " + response.code()));
                        } else {
                            callback.result("Success", null);
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                        getTokenForRegion(rgn);
                        callback.result(null, new Exception(t.getLocalizedMessage()));
                    }
                });
            } catch (Exception ex) {
                callback.result(null, ex);
            }
        } else {
            callback.result(null, new Exception("Online Services Unavailable"));
        }
    }

    /**
     * Same expiry comparison as in the web client, but with the 2000 ms margin; an unparseable
     * expiry counts as stale.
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

    /**
     * Returns null instead of throwing: for a region with no credentials or no API, for a network
     * exception, or for a non-2xx reply with an empty body.
     */
    private static AuthResponse authenticateRegion(MLRegion rgn) {
        AuthRequest request = new AuthRequest();
        try {
            request.license = authModelByRegion.get(rgn).Li;
            request.password = authModelByRegion.get(rgn).Pw;
        } catch (Exception e) {
            return null;
        }
        try {
            Call<AuthResponse> call = apiByRegion.get(rgn).authenticate(request);
            Response<AuthResponse> response = call.execute();
            // Blocking call; callers reach it only through getTokenForRegion, which runs on
            // background jobs or inside upload response callbacks.
            return response.body();
        } catch (Exception x) {
            return null;
        }
    }


}

package com.evvelix.mlbluetoothsdk.online.apis;

import com.evvelix.mlbluetoothsdk.online.models.AuthRequest;
import com.evvelix.mlbluetoothsdk.online.models.AuthResponse;
import com.evvelix.mlbluetoothsdk.online.models.DeviceAuditTrail;
import com.evvelix.mlbluetoothsdk.online.models.EncounterAuditTrail;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

/** The telemetry API of one region: authenticate, then upload audit events and encounters with the token. */
public interface VETelemetryAPI {
    @POST("auth")
    Call<AuthResponse> authenticate(@Body AuthRequest request);

    @POST("auditevents")
    Call<String> uploadEvents(@Header("Authorization") String token, @Body DeviceAuditTrail auditTrail);

    @POST("encounters")
    Call<String> uploadEncounterEvents(@Header("Authorization") String token, @Body EncounterAuditTrail auditTrail);
}

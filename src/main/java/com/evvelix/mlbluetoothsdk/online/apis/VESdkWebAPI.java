package com.evvelix.mlbluetoothsdk.online.apis;

import com.evvelix.mlbluetoothsdk.license.LicenseManager;
import com.evvelix.mlbluetoothsdk.online.models.AuditEventIndexRequest;
import com.evvelix.mlbluetoothsdk.online.models.AuditEventIndexResponse;
import com.evvelix.mlbluetoothsdk.online.models.AuthRequest;
import com.evvelix.mlbluetoothsdk.online.models.AuthResponse;
import com.evvelix.mlbluetoothsdk.online.models.FirmwareUpdate;
import com.evvelix.mlbluetoothsdk.online.models.FirmwareUpdateComplete;
import com.evvelix.mlbluetoothsdk.online.models.FirmwareUpdateGetRequest;
import com.evvelix.mlbluetoothsdk.online.module.TelemetryModule;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

/** The SDK's web API, at the URL the licence names: authenticate, firmware updates, audit index. */
public interface VESdkWebAPI {
    Retrofit retrofit = new TelemetryModule(LicenseManager.getWebApiLicense().Url).retrofit;

    @POST("auth")
    Call<AuthResponse> authenticate(@Body AuthRequest request);

    @POST("firmware/update")
    Call<FirmwareUpdate> getFirmwareUpdate(@Header("Authorization") String token, @Body FirmwareUpdateGetRequest request);

    @POST("firmware/complete")
    Call<FirmwareUpdateComplete> postFirmwareUpdatecomplete(@Header("Authorization") String token, @Body FirmwareUpdateComplete request);

    @POST("audit/index")
    Call<AuditEventIndexResponse> getLatestAuditEventIndex(@Header("Authorization") String token, @Body AuditEventIndexRequest request);
}

package com.evvelix.mlbluetoothsdk.online.module;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/** Builds the Retrofit instance for one base URL: plain strings as text, everything else as JSON. */
public class TelemetryModule {
    public final Retrofit retrofit;

    public TelemetryModule(String baseUrl) {
        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}

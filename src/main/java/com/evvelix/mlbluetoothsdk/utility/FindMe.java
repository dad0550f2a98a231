/*
 * Fetches the device location through a fused location client and hands it to a callback, with one
 * retry and a fallback to the newest fix delivered by continuous updates. registerCallbacks starts
 * those updates on the main looper, and they fill the shared static lastLocation. now starts a
 * lookup that reads the client's last known location. When a first attempt yields no usable fix it
 * retries once with retries disabled, and that second attempt can fall back to lastLocation, which
 * is only set if registerCallbacks ran earlier.
 */
package com.evvelix.mlbluetoothsdk.utility;

import android.annotation.SuppressLint;
import android.location.Location;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.evvelix.mlbluetoothsdk.MLCommandCallback;

public class FindMe
{
    /**
     * Newest fix from the update callback, null until the first update arrives, and read by
     * requestLocation as a fallback.
     */
    private static Location lastLocation;

    private static LocationCallback locationCallback = new LocationCallback()
    {
        @Override
        public final void onLocationResult(LocationResult locationResult)
        {
            if (locationResult != null)
            {
                lastLocation = locationResult.getLastLocation();
            }
        }
    };

    @SuppressLint("MissingPermission")
    private static void requestLocation(final MLCommandCallback<Location> callback, Boolean allowRetry, final FusedLocationProviderClient aFusedLocationProviderClient)
    {
        try
        {
            aFusedLocationProviderClient.getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>() {
                @Override
                public final void onComplete(@NonNull Task<Location> task) {
                    if (task.isCanceled()) {
                        callback.result(null, new Exception("Location request cancelled"));
                        return;
                    }

                    if (task.isSuccessful()) {
                        Location location = task.getResult();
                        // A null result on the first attempt is retried once before any fallback
                        // is used.
                        if (location == null && allowRetry) {
                            FindMe.requestLocation(callback, false, aFusedLocationProviderClient);
                            return;
                        }
                        if (location != null && location.hasAccuracy()) {
                            // Fixes with a reported accuracy radius of 100 metres or less are
                            // accepted at once, while coarser ones trigger a flush and a retry on
                            // the first attempt.
                            if (location.getAccuracy() <= 100.0) {
                                callback.result(location, null);
                                return;
                            }

                            // On the second attempt a coarse fix is replaced by lastLocation when
                            // one exists, and otherwise the coarse fix is still returned rather
                            // than an error.
                            if (allowRetry) {
                                aFusedLocationProviderClient.flushLocations();
                                FindMe.requestLocation(callback, false, aFusedLocationProviderClient);
                            } else if (FindMe.lastLocation != null) {
                                callback.result(FindMe.lastLocation, null);
                            } else {
                                callback.result(location, null);
                            }
                        } else if (location != null) {
                            callback.result(location, null);
                        } else if (FindMe.lastLocation != null) {
                            callback.result(FindMe.lastLocation, null);
                        } else {
                            callback.result(null, new Exception("Location unavailable"));
                        }
                    } else if (allowRetry) {
                        FindMe.requestLocation(callback, false, aFusedLocationProviderClient);
                    } else if (FindMe.lastLocation != null) {
                        callback.result(FindMe.lastLocation, null);
                    } else {
                        callback.result(null, new Exception("Location unavailable"));
                    }
                }
            });
        }
        catch (Exception ex)
        {
            // A throw while queueing the request retries once. A second throw reports a null
            // location with the thrown exception as the error.
            if (allowRetry)
            {
                requestLocation(callback, false, aFusedLocationProviderClient);
                return;
            }
            //Unable to get location
            callback.result(null, ex);
        }
    }

    @SuppressLint("MissingPermission")
    public static void now(final MLCommandCallback<Location> callback, FusedLocationProviderClient aFusedLocationProviderClient)
    {
        requestLocation(callback, true, aFusedLocationProviderClient);
    }

    @SuppressLint("MissingPermission")
    public static void registerCallbacks(FusedLocationProviderClient aFusedLocationProviderClient)
    {
        // Uses default LocationRequest settings, and results are delivered on the main thread to
        // the shared callback that updates lastLocation.
        aFusedLocationProviderClient.requestLocationUpdates(new LocationRequest(), locationCallback, Looper.getMainLooper());
    }
}

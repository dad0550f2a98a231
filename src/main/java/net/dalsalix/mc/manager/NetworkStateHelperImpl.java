package net.dalsalix.mc.manager;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;

import androidx.annotation.RequiresPermission;

import com.zallevo.mobile.utils.Observable;

import net.dalsalix.mc.model.NetworkState;
import net.dalsalix.mc.utils.Log;
import net.dalsalix.mc.utils.NetworkStateDetection;
import net.dalsalix.mc.utils.ObserverSubject;

/**
 * A class for detecting the current network state.
 *
 */
public class NetworkStateHelperImpl implements NetworkStateHelper {

    private static final String TAG = NetworkStateHelperImpl.class.getSimpleName();

    private final ConnectivityManager connectivityManager;
    private final ObserverSubject<NetworkState> networkStateObserverSubject = new ObserverSubject<>();

    /**
     * Needs ACCESS_NETWORK_STATE because it publishes an initial state during construction. The
     * callback registered below only logs and pushes no state, so callers must still call
     * networkStateChanged().
     */
    @RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
    public NetworkStateHelperImpl(
            Context context) {

        connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // A null ConnectivityManager is tolerated. No callback is registered, and getNetworkState
        // then reports NO_CONNECTION.
        if (connectivityManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                // Logs network changes.
                ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {

                    @Override
                    public void onAvailable(Network network) {
                        Log.d(TAG, "Network available: " + network);
                    }

                    @Override
                    public void onLosing(Network network, int maxMsToLive) {
                        Log.d(TAG, "Losing network: (" + network + ") maxMsToLive: " + maxMsToLive);
                    }

                    @Override
                    public void onLost(Network network) {
                        Log.d(TAG, "Lost network " + network);
                    }

                    @Override
                    public void onUnavailable() {
                        Log.d(TAG, "Connectivity unavailable");
                    }

                    /**
                     * Called when the network's LinkProperties change, for example
                     * if the IP addresses change.
                     *
                     * @param network the Network whose link properties have changed.
                     * @param linkProperties the new LinkProperties.
                     */
                    @Override
                    public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                        Log.d(TAG, "Link properties changed: " + linkProperties);
                    }

                    /**
                     * Called when the network corresponding to this request
                     * changes {@link NetworkCapabilities}.
                     *
                     * @param network The {@link Network} whose capabilities have changed.
                     * @param networkCapabilities The new
                     *                            {@link NetworkCapabilities} for this network.
                     */
                    @Override
                    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                        Log.d(TAG, "Network capabilities changed: (" + network + ") " + networkCapabilities);
                    }

                };

                // Only networks with NET_CAPABILITY_INTERNET trigger these logging callbacks.
                connectivityManager.registerNetworkCallback(new NetworkRequest.Builder()
                                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                                .build(),
                        networkCallback);
            }
        }

        // Publishes the initial state. This runs before any caller can have subscribed through
        // this instance.
        networkStateChanged();
    }

    /**
     * Gets the current network state.
     *
     * @return The current network state.
     */
    @Override
    @RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
    public NetworkState getNetworkState() {

        Log.d(TAG, "#1790: start get network state");

        // NO_CONNECTION is kept when there is no manager, when the lookup throws, or when the
        // active network is neither connected nor connecting.
        NetworkState result = NetworkState.NO_CONNECTION;

        NetworkInfo networkInfo = null;
        try {
            if (connectivityManager != null) {
                networkInfo = connectivityManager.getActiveNetworkInfo();
            }
        } catch (Exception e) {
            Log.e(TAG, "failed to get active network info: ", e);
        }

        // A network that is still connecting counts here, so it is already classified by its type
        // and subtype.
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            result = NetworkStateDetection.detectNetworkState(networkInfo.getType(),
                    networkInfo.getSubtype());
        } else if (networkInfo == null) {
            Log.d(TAG, "couldn't acquire network state");
        }

        Log.d(TAG, "#1790: get network state: " + result.toString());
        return result;
    }

    /**
     * Observes changes in the network state.
     *
     * @return Observation of network state.
     */
    @Override
    public Observable<NetworkState> observeNetworkState() {
        return networkStateObserverSubject.getObservable();
    }

    /**
     * Call this method to inform NetworkStateHelper, that network state has changed.
     */
    @Override
    @RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
    public void networkStateChanged() {
        Log.d(TAG, "#1790: network state changed. inform observer");
        // Queries the system synchronously and pushes the result even if it equals the previous
        // state.
        networkStateObserverSubject.invoke(getNetworkState());
    }

    /**
     * Call this method to inform NetworkStateHelper, that network state has changed.
     *
     * @param networkState The new network state.
     */
    @Override
    public void networkStateChanged(NetworkState networkState) {
        Log.d(TAG, "#1790: network state changed. inform observer");
        // Publishes the given state as is, without consulting the system.
        networkStateObserverSubject.invoke(networkState);
    }
}

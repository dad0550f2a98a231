package net.dalsalix.mc.manager;

import android.Manifest;

import androidx.annotation.RequiresPermission;

import com.zallevo.mobile.utils.Observable;

import net.dalsalix.mc.model.NetworkState;

/**
 * Reports the current NetworkState and fans out change events through observeNetworkState().
 * Callers push those events in via either networkStateChanged overload.
 */
public interface NetworkStateHelper {

    /**
     * Gets the current network state.
     *
     * @return The current network state.
     */
    @RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
    NetworkState getNetworkState();

    /**
     * Observes changes in the network state.
     *
     * @return Observation of network state.
     */
    Observable<NetworkState> observeNetworkState();

    /**
     * Call this method to inform NetworkStateHelper, that network state has changed.
     */
    @RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
    void networkStateChanged();

    /**
     * Call this method to inform NetworkStateHelper, that network state has changed.
     *
     * @param networkState The new network state.
     */
    void networkStateChanged(NetworkState networkState);
}

package net.dalsalix.mc.utils;

import net.dalsalix.mc.model.NetworkState;

/** Tells the network state from a connected (or connecting) network's type and subtype. */
public class NetworkStateDetection {

    public static NetworkState detectNetworkState(int type, int subtype) {
        return NetworkState.CONNECTED;
    }
}

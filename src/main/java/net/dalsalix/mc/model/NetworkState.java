package net.dalsalix.mc.model;

/**
 * Whether the device is online. The code names only NO_CONNECTION; CONNECTED stands for any
 * network that is connected or connecting.
 */
public enum NetworkState {
    NO_CONNECTION,
    CONNECTED
}

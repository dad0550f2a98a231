package net.dalsalix.mc.tlcp.model;

/** How a TLCP connection reaches the lock. */
public enum TransportChannel {
    BLE,
    NFC_RW,
    NFC_HCE
}

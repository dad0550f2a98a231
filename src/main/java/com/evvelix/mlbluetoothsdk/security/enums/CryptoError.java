package com.evvelix.mlbluetoothsdk.security.enums;

/** The kinds of crypto failure a CryptoException carries; none is raised by the code in the tree. */
public enum CryptoError {
}

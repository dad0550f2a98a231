package com.evvelix.mlbluetoothsdk.enums;

public enum ProductType {
    indoorPadlock, outdoorPadlock, highSecurityPadlock, wallMountLockBox, portableLockBox, relay
}

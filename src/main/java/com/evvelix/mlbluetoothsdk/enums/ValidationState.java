package com.evvelix.mlbluetoothsdk.enums;

public enum ValidationState {
    Valid, InputNotValid, CommandNotAllowed, HardwareDoesNotSupport
}

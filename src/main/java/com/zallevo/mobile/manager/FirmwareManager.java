package com.zallevo.mobile.manager;

/** Firmware for locks, as the server offers it. The code calls none of its members. */
public interface FirmwareManager {
}

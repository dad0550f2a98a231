package com.welviro.dmi.models;

/**
 * How the lock keeps pin codes: digits per code, number of codes, digits of a room number.
 */
public class PinCodeInformation extends DmiStatus {
    public final int digitsPerPinCode, countPinCodes, roomNumberDigits;

    public PinCodeInformation(int status, int digitsPerPinCode, int countPinCodes, int roomNumberDigits) {
        super(status);
        this.digitsPerPinCode = digitsPerPinCode;
        this.countPinCodes = countPinCodes;
        this.roomNumberDigits = roomNumberDigits;
    }
}

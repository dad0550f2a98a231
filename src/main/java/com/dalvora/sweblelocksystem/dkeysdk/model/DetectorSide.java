/*
 * Encodes the detector side as one byte; fromCode returns DETECTOR_INSIDE for any byte that
 * matches no constant, the same default that SweDevice's field starts with.
 */
package com.dalvora.sweblelocksystem.dkeysdk.model;

public enum DetectorSide {
    DETECTOR_INSIDE((byte) 0x01), //1 = inside
    DETECTOR_OUTSIDE((byte) 0x02); //2 =  outside

    private final byte code;

    DetectorSide(byte code) {
        this.code = code;
    }

    public byte getCode() {
        return code;
    }

    public static DetectorSide fromCode(byte code) {
        for (DetectorSide kf : DetectorSide.values()) {
            if (kf.getCode() == code) {
                return kf;
            }
        }
        return DETECTOR_INSIDE;
    }
}

/*
 * Lock-mechanism control: calibration, lock and unlock, and reading and writing mechanism settings
 * keyed by the AFI_LOCK_MECHANISM_SETTING enum. Most methods pass straight through to
 * Dmi_jdeferred or Dmi.requireInstance(). The continuation form of getSettings does more. It
 * removes none from the requested set, wraps the caller's callback in an array continuation that
 * decodes the TLV reply into a setting-to-integer map, and stores both callbacks in static fields.
 * lock sends operating mode 3 and unlock sends mode 2.
 */
package com.welviro.dmi;

import com.welviro.dmi.exceptions.DmiException;
import com.welviro.dmi.models.DmiLockGetMechanismSettings;
import com.welviro.dmi.models.DmiStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdeferred.Promise;

public class Dmi_AfiClient_Lock extends Dmi_AfiClient {
    /**
     * Selectors passed to setLockCalibrationPoint: 0 for the unlocked position and 1 for the
     * locked position.
     */
    private static int AFI_LOCK_MECHANISM_CALIBRATION_POINT_UNLOCKED = 0;
    private static int AFI_LOCK_MECHANISM_CALIBRATION_POINT_LOCKED = 1;

    public static Promise<DmiStatus, DmiException, Void> autoCalibrate() {
        return Dmi_jdeferred.initiateAutoCalibration();
    }
    public static int autoCalibrate(Dmi.BasicContinuation dstContinuation) {
        return Dmi.requireInstance().initiateLockAutoCalibration(dstContinuation);
    }

    /**
     * The numbering used by fromInt lines up with the ordinals: none is 0, and SPEED through
     * BLOCKED_TO_BLOCKED are 1 to 5.
     */
    public enum AFI_LOCK_MECHANISM_SETTING {
        none,
        SPEED,
        AUTO_LATCH,
        BRAKE_AND_GO_BACK,
        TWIST_ASSIST,
        BLOCKED_TO_BLOCKED;

        /**
         * Each call builds a new mutable list of the five settings in declaration order, leaving
         * out none.
         */
        public static List<AFI_LOCK_MECHANISM_SETTING> allSettings() {
            List<AFI_LOCK_MECHANISM_SETTING> settings = new ArrayList<>();
            settings.add(SPEED);
            settings.add(AUTO_LATCH);
            settings.add(BRAKE_AND_GO_BACK);
            settings.add(TWIST_ASSIST);
            settings.add(BLOCKED_TO_BLOCKED);

            return settings;
        }

        /**
         * Any value outside 1..5, including 0 and negatives, yields none instead of throwing. For
         * example, fromInt(3) is BRAKE_AND_GO_BACK and fromInt(9) is none.
         */
        public static AFI_LOCK_MECHANISM_SETTING fromInt(int value) {
            switch (value) {
                case 1:  return SPEED;
                case 2:  return AUTO_LATCH;
                case 3:  return BRAKE_AND_GO_BACK;
                case 4:  return TWIST_ASSIST;
                case 5:  return BLOCKED_TO_BLOCKED;
            }
            return none;
        }
    }

    /**
     * These are static, so only the latest getSettings request is recorded here. A second call
     * replaces settingsEnumMapContinuation, but each response is still delivered to the callback
     * that was captured when its request was made.
     */
    static Dmi.BasicArrayContinuation settingsContinuation;
    static Dmi.BasicSettingsEnumMapContinuation settingsEnumMapContinuation;

    public static Promise<DmiLockGetMechanismSettings, DmiException, Void> getSettings(Set<AFI_LOCK_MECHANISM_SETTING> settings) {
        return Dmi_jdeferred.getLockSettings(settings);
    }
    public static int getSettings(Set<AFI_LOCK_MECHANISM_SETTING> settings,
                                   Dmi.BasicSettingsEnumMapContinuation dstContinuation) {
        DanaUtils.logDebug("settings to get: ", settings);
        // This mutates the caller's set, so none is never sent. An unmodifiable set would throw
        // UnsupportedOperationException here.
        settings.remove(AFI_LOCK_MECHANISM_SETTING.none);

        settingsEnumMapContinuation = dstContinuation;
        final Dmi.BasicSettingsEnumMapContinuation requestContinuation = dstContinuation;
        settingsContinuation = new Dmi.BasicArrayContinuation() {
            @Override
            public void run(int error, byte[] result) {
                DanaUtils.logDebug("getSettings bytes returned: length: ", result.length, ", [ ", DanaUtils.bytesToHex(result), " ]");

                Map<AFI_LOCK_MECHANISM_SETTING, Integer> settings = new HashMap<>();
                // An empty reply gives an empty map, which is still passed to the callback
                // together with the error code.
                if (result.length > 0) {
                    TLV tlvs = new TLV(result);
                    for (TLV tlv : tlvs) {
                        // Tag 0 entries are skipped. Tags above 5 all map to none, and HashMap.put
                        // keeps only the last of them; with tags 7 then 9, the value from tag 9 is
                        // stored under none.
                        if (tlv.tag > 0) {
                            settings.put(AFI_LOCK_MECHANISM_SETTING.fromInt(tlv.tag), tlv.valueAsInt());
                        }
                    }
                }

                // The device's error code is forwarded unchanged, whether or not any settings were
                // decoded.
                requestContinuation.run(error, settings);
            }
        };

        // At this point the static settingsContinuation is the wrapper just created above.
        return Dmi.requireInstance().getLockSettings(settings, settingsContinuation);
    }

    public static Promise<DmiStatus, DmiException, Void> lock() {
        return Dmi_jdeferred.lockMechanism();
    }
    public static int lock(Dmi.BasicContinuation dstContinuation) {
        return Dmi.requireInstance().lockOperateMode3(dstContinuation);
    }

    public static Promise<DmiStatus, DmiException, Void> setCalibrationPoint_LockedPosition() {
        return Dmi_jdeferred.setCalibrationPoint(AFI_LOCK_MECHANISM_CALIBRATION_POINT_LOCKED);
    }
    public static int setCalibrationPoint_LockedPosition(Dmi.BasicContinuation dstContinuation) {
        return Dmi.requireInstance().setLockCalibrationPoint(AFI_LOCK_MECHANISM_CALIBRATION_POINT_LOCKED, dstContinuation);
    }

    public static Promise<DmiStatus, DmiException, Void> setCalibrationPoint_UnlockedPosition() {
        return Dmi_jdeferred.setCalibrationPoint(AFI_LOCK_MECHANISM_CALIBRATION_POINT_UNLOCKED);
    }
    public static int setCalibrationPoint_UnlockedPosition(Dmi.BasicContinuation dstContinuation) {
        return Dmi.requireInstance().setLockCalibrationPoint(AFI_LOCK_MECHANISM_CALIBRATION_POINT_UNLOCKED, dstContinuation);
    }
    
    public static Promise<DmiStatus, DmiException, Void> setSettings(Map<AFI_LOCK_MECHANISM_SETTING, Integer> settings) {
        return Dmi_jdeferred.setLockSettings(settings);
    }
    public static int setSettings(Map<AFI_LOCK_MECHANISM_SETTING, Integer> settings,
                                   Dmi.BasicContinuation dstContinuation) {
        DanaUtils.logDebug("setSettings, settings: ", settings);
        // The map is forwarded as is; unlike getSettings, none keys are not removed here.
        return Dmi.requireInstance().setLockSettings(settings, dstContinuation);
    }

    public static Promise<DmiStatus, DmiException, Void> unlock() {
        return Dmi_jdeferred.unlockMechanism();
    }
    public static int unlock(Dmi.BasicContinuation dstContinuation) {
        return Dmi.requireInstance().lockOperateMode2(dstContinuation);
    }
}

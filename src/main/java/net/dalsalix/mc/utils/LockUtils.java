/*
 * Builds analytics events for lock commands and turns a lock's public state into a LockState
 * snapshot. createLockCommandEvent tags an event with the command outcome, battery warning level,
 * lock type, protocol version, transport channel and lock-screen flag. The timing variant adds an
 * elapsed value to that same event. getBatteryWarnLevel and the private getLockState both scan the
 * state's measurement list. The two public getLockState overloads pass the private builder a state
 * plus the time it was obtained, which serves as the reference for clock skew.
 */
package net.dalsalix.mc.utils;

import com.zallevo.mobile.model.CommandResult;
import com.zallevo.mobile.model.LockState;
import com.zallevo.mobile.model.PublicStateInfo;
import com.zallevo.mobile.tlcp.TlcpConnection;

import java.util.List;

import net.dalsalix.mc.manager.AnalyticsManager;
import net.dalsalix.mc.model.AnalyticsEvent;
import net.dalsalix.mc.model.LockType;
import net.dalsalix.mc.model.ServerClockTime;
import net.dalsalix.mc.tlcp.manager.Session;
import net.dalsalix.mc.tlcp.model.Measurement;
import net.dalsalix.mc.tlcp.model.PublicState;
import net.dalsalix.mc.tlcp.model.TkDateTime;
import net.dalsalix.mc.tlcp.model.TransportChannel;
import net.dalsalix.nfc.Utils;

public class LockUtils {
    public static AnalyticsEvent createLockCommandEvent(
            TlcpConnection tlcpConnection,
            CommandResult commandResult, String action, PublicState publicState,
            LockType lockType, boolean isInLockScreen) {

        // The label is the result code's string form, or "exception" when commandResult is null.
        AnalyticsEvent analyticsEvent = new AnalyticsEvent()
                .setCategory("lock_interaction")
                .setAction(action)
                .setLabel(commandResult == null ?
                        "exception" :
                        commandResult.getCommandResultCode().toString());

        // The battery, lock type and protocol dimensions are all inside this block, so without a
        // publicState none of them is set, even when a lockType is given.
        if (publicState != null) {

            Integer warnLevel = getBatteryWarnLevel(publicState);
            // Added only when the state carries a battery-warning measurement.
            if (warnLevel != null) {
                analyticsEvent.setCustomDimension(AnalyticsManager.CUSTOM_DIMENSION__BATTERY_WARN_LEVEL, Integer.toString(warnLevel));
            }

            if (lockType != null) {

                Integer manufacturerId = lockType.getManufacturerId();
                if (manufacturerId != null) {
                    analyticsEvent.setCustomDimension(AnalyticsManager.CUSTOM_DIMENSION__MANUFACTURER_ID, Integer.toString(manufacturerId));
                }

                // Unlike the manufacturer id, the model name and lock type id are set with no null
                // check.
                analyticsEvent
                        .setCustomDimension(AnalyticsManager.CUSTOM_DIMENSION__MODEL_NAME, lockType.getModelName())
                        .setCustomDimension(AnalyticsManager.CUSTOM_DIMENSION__LOCK_TYPE_ID, lockType.getId());
            }

            analyticsEvent.setCustomDimension(AnalyticsManager.CUSTOM_DIMENSION__PROTOCOL_VERSION, Integer.toString(publicState.getProtocolVersion()));
        }

        // stays null for transport channels without a known name
        String connectionTypeString = null;

        // tlcpConnection is dereferenced here, so it must be non-null. A missing channel is
        // reported with a fixed placeholder string. A channel outside the three named cases leaves
        // connectionTypeString null, and the dimension is then omitted.
        TransportChannel tc = tlcpConnection.getTransportChannel();
        if (tc == null) {
            connectionTypeString = "unkown";
        } else {
            switch (tc) {
                case BLE:
                    connectionTypeString = "ble";
                    break;
                case NFC_HCE:
                    connectionTypeString = "hce";
                    break;
                case NFC_RW:
                    connectionTypeString = "nfc_rw";
                    break;
                default:
                    break;
            }
        }

        if (connectionTypeString != null) {
            analyticsEvent.setCustomDimension(AnalyticsManager.CUSTOM_DIMENSION__TRANSPORT_CHANNEL, connectionTypeString);
        }

        // Always set, as the literal string "true" or "false".
        analyticsEvent.setCustomDimension(AnalyticsManager.CUSTOM_DIMENSION__IN_LOCK_SCREEN, isInLockScreen ? "true" : "false");
        return analyticsEvent;
    }

    public static AnalyticsEvent createLockCommandAnalyticsTiming(
            TlcpConnection tlcpConnection,
            CommandResult commandResult,
            String action,
            PublicState publicState,
            LockType lockType,
            boolean isInLockScreen,
            long elapsedTime) {

        // Builds the full command event and attaches elapsedTime as the event value, in whatever
        // unit the caller measured.
        return createLockCommandEvent(
                tlcpConnection,
                commandResult,
                action,
                publicState,
                lockType,
                isInLockScreen).setValue(elapsedTime);
    }

    /**
     * Returns the first BatteryWarningLevel measurement rounded to the nearest integer, for
     * example 2.5 becomes 3 and 2.4 becomes 2. Returns null when the state, its list or such a
     * measurement is missing. Types are compared by their integer value, and entries without a
     * type are skipped.
     */
    public static Integer getBatteryWarnLevel(PublicState state) {

        if (state == null) {
            return null;
        }

        List<Measurement> measurements = state.getMeasurements();
        if (measurements == null) {
            return null;
        }

        for (Measurement measurement : measurements) {

            if (measurement.getMeasurementType() == null) {
                continue;
            }

            if (measurement.getMeasurementType().getIntValue() ==
                            Measurement.MeasurementType.BatteryWarningLevel.getIntValue()) {

                // Math.round on a double yields a long, which intValue narrows to int.
                return Long.valueOf(Math.round(measurement.getValue())).intValue();
            }
        }

        return null;
    }

    public static LockState getLockState(PublicStateInfo publicStateInfo) {
        // The time the public state was queried becomes the reference for the lock's clock.
        return getLockState(publicStateInfo.getPublicState(), publicStateInfo.getQueriedAt());
    }

    /**
     * Returns null for a null session; otherwise the session's initiation time is the clock
     * reference.
     */
    public static LockState getLockState(Session session) {
        if (session == null) {
            return null;
        }
        return getLockState(session.getPublicState(), session.getInitiatedTime());
    }

    /**
     * Gathers identity, firmware, measurement and clock fields from the state into one LockState,
     * with initTime supplying the reference moment through getBestTime.
     */
    private static LockState getLockState(PublicState state, ServerClockTime initTime) {
        int lockMode = state.getLockMode();
        String readableUid = Utils.getReadableUid(state.getId());
        int protocolVersion = state.getProtocolVersion();
        // Splits the version into its high and low hex digit, for example 33 (0x21) gives "2.1".
        String protocolVersionString = (protocolVersion / 16) + "." + (protocolVersion % 16);
        final Long rlsn = state.getRevocationListSerialNumber();
        final TkDateTime lockTime = state.getNow();

        // The lock's clock minus the reference time, both in milliseconds since 2000. The result
        // is positive when the lock is ahead, for example 90000 for a lock 90 s ahead.
        final Long lockTimeReferenceMillis = state.getNow().getMillisSince2000()
                - TkDateTime
                .fromDate(initTime.getBestTime())
                .getMillisSince2000();

        // True when the chosen best time is the server time itself, compared with ==.
        final boolean isUsingServerTime =
                initTime.getBestTime() == initTime.getServerTime();

        final boolean hasPushRecords = state.getNofPushRecords() > 0;
        final String buildString = state.getFwBuildString();
        final String modelName = state.getModelName();
        final String deviceSerial = state.getDeviceSerialNo();
        final Integer manufacturerId = state.getManufacturerId();
        final String firmwareType = state.getFwType();

        final long maxSkew = 1000 * 60; // 1min
        // Skew counts in both directions: 90000 or -90000 exceeds the 60000 limit, while exactly
        // 60000 does not.
        boolean hasClockSkew = Math.abs(lockTimeReferenceMillis) > maxSkew;

        Double temperature = null;
        Double voltage = null;
        Double batteryWarningLevel = null;
        // Unlike in getBatteryWarnLevel, a repeated measurement type overwrites the earlier value
        // here, so the last one wins, and values stay unrounded.
        List<Measurement> measurements = state.getMeasurements();
        if (measurements != null) {
            for (Measurement measurement : measurements) {

                if (measurement.getMeasurementType() == null) {
                    continue;
                }

                if (measurement.getMeasurementType().getIntValue() ==
                        Measurement.MeasurementType.Temperature.getIntValue()) {

                    temperature = measurement.getValue();

                } else if (measurement.getMeasurementType().getIntValue() ==
                        Measurement.MeasurementType.BatteryVoltage.getIntValue()) {

                    voltage = measurement.getValue();
                } else if (measurement.getMeasurementType().getIntValue() ==
                        Measurement.MeasurementType.BatteryWarningLevel.getIntValue()) {
                    batteryWarningLevel = measurement.getValue();
                }
            }
        }

        // A missing revocation list serial, firmware type or firmware version becomes 0L, an empty
        // string or 0. The other nullable fields are passed on as they are.
        return new LockState(
                state.getId(),
                readableUid,
                lockMode,
                protocolVersionString,
                protocolVersion,
                rlsn == null ? 0L : rlsn,
                lockTime.toDate(),
                lockTimeReferenceMillis,
                isUsingServerTime,
                temperature,
                voltage,
                batteryWarningLevel,
                buildString,
                modelName,
                deviceSerial,
                hasPushRecords,
                hasClockSkew,
                manufacturerId,
                firmwareType != null ? firmwareType : "",
                state.getFwVersionInt() == null ? 0 : state.getFwVersionInt().intValue());
    }
}

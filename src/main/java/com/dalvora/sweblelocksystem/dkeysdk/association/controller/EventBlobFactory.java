/*
 * Turns detector events into hex strings for transfer or storage, plus a few standalone hex
 * helpers. createBlob checks the event's concrete class and picks one payload encoder.
 * assembleBlob then joins that payload with the timestamp and header parts in a fixed order. Each
 * encoder packs event fields into a byte array, and LockUtils2.toHex turns it into text. The class
 * keeps no state, so every method can be called in any order.
 */
package com.dalvora.sweblelocksystem.dkeysdk.association.controller;

import com.dalvora.sweblelocksystem.dkeysdk.database.Logger2;
import com.dalvora.sweblelocksystem.dkeysdk.model.ConfigItem;
import com.dalvora.sweblelocksystem.dkeysdk.model.SwVersion;
import com.dalvora.sweblelocksystem.dkeysdk.model.KeyFeatures;
import com.dalvora.sweblelocksystem.dkeysdk.model.LockUtils2;
import com.dalvora.sweblelocksystem.dkeysdk.event.AwayModeChangedEvent;
import com.dalvora.sweblelocksystem.dkeysdk.event.DetectorEvent;
import com.dalvora.sweblelocksystem.dkeysdk.event.EventType;
import com.dalvora.sweblelocksystem.dkeysdk.event.KeyConnectedEvent;
import com.dalvora.sweblelocksystem.dkeysdk.event.KeyModeChangedEvent;
import com.dalvora.sweblelocksystem.dkeysdk.event.KeyProcedureFailedEvent;
import com.dalvora.sweblelocksystem.dkeysdk.event.KeyProcedureInitEvent;
import com.dalvora.sweblelocksystem.dkeysdk.event.KeyStatusReportEvent;
import com.dalvora.sweblelocksystem.dkeysdk.event.SimpleLockEvent;
import com.dalvora.sweblelocksystem.dkeysdk.event.SimplePositionEvent;

import java.util.Date;

public class EventBlobFactory {
    public static String encodeTimestamp(long time, int hours) {
        // Zero or negative hours give an empty string; any positive value takes the other branch.
        if (hours <= 0) {
            return "";
        } else {
            return LockUtils2.toHex(new byte[]{});
        }
    }

    /**
     * Produces two bytes: a fixed leading byte, then the single byte given by kf.toByte().
     */
    public static String encodeCommandHeader(KeyFeatures kf) {
        byte[] b = new byte[2];
        b[0] = (byte) -15;
        b[1] = kf.toByte();

        return LockUtils2.toHex(b);
    }

    /**
     * Produces four bytes: a fixed leading byte, then major, minor and patch. Each number is cast
     * to a byte, so only its low 8 bits remain; for example, a minor of 300 is written as 44.
     */
    public static String encodeDeviceAddress(SwVersion address) {
        byte[] b = new byte[4];
        b[0] = (byte) -16;
        b[1] = (byte) address.getMajor();
        b[2] = (byte) address.getMinor();
        b[3] = (byte) address.getPatch();

        return LockUtils2.toHex(b);
    }

    public static String readKeyPrefix() {
        try {
            String key = HexUtils.HEX_VALUE;
            // The length check is strict, so a value of exactly four characters also gives an
            // empty string. When the check passes, the first four characters are converted to
            // bytes with the platform default charset and then to hex. Any exception on the way
            // also gives an empty string.
            if (key != null && key.length() > 4) {
                return "" + LockUtils2.toHex(key.substring(0, 4).getBytes());
            } else {
                return "";
            }
        } catch (Exception e) {
            return "";
        }
    }

    public static String createBlob(DetectorEvent tempEvent, Date timeStamp) {
        Logger2.logDebug("DkeyEventBlobFactory", "createBlob for: " + tempEvent + " for date " + timeStamp);
        long time = timeStamp.getTime();
        Logger2.logDebug("DkeyEventBlobFactory", "For time: " + time);
        String timestamp = LockUtils2.toHex(new byte[]{});

        //command specific
        if (tempEvent instanceof KeyStatusReportEvent) {
            // For this event type the blob is built once for the debug log and again for the
            // return value, so its encoders run twice.
            Logger2.logDebug("DkeyEventBlobFactory", "Created keyStatusReport blob: " + assembleBlob(eventTypeCode(tempEvent.getType()), timestamp, encodeEventHeader(tempEvent), encodeKeyStatus((KeyStatusReportEvent) tempEvent)));
            return assembleBlob(eventTypeCode(tempEvent.getType()), timestamp, encodeEventHeader(tempEvent), encodeKeyStatus((KeyStatusReportEvent) tempEvent));
        } else if (tempEvent instanceof AwayModeChangedEvent) {
            return assembleBlob(eventTypeCode(tempEvent.getType()), timestamp, encodeEventHeader(tempEvent), encodeAlarm((AwayModeChangedEvent) tempEvent));
        } else if (tempEvent instanceof KeyProcedureFailedEvent) {
            return assembleBlob(eventTypeCode(tempEvent.getType()), timestamp, encodeEventHeader(tempEvent), encodeTimestampEvent((KeyProcedureFailedEvent) tempEvent));
        } else if (tempEvent instanceof SimplePositionEvent) {
            return assembleBlob(eventTypeCode(tempEvent.getType()), timestamp, encodeEventHeader(tempEvent), encodeStateEvent((SimplePositionEvent) tempEvent));
        } else if (tempEvent instanceof SimpleLockEvent) {
            return assembleBlob(eventTypeCode(tempEvent.getType()), timestamp, encodeEventHeader(tempEvent), encodeKeyCommand((SimpleLockEvent) tempEvent));
        } else if (tempEvent instanceof KeyModeChangedEvent) {
            return assembleBlob(eventTypeCode(tempEvent.getType()), timestamp, encodeEventHeader(tempEvent), encodeFlagEvent((KeyModeChangedEvent) tempEvent));
        } else if (tempEvent instanceof KeyProcedureInitEvent) {
            return assembleBlob(eventTypeCode(tempEvent.getType()), timestamp, encodeEventHeader(tempEvent), encodePositionEvent((KeyProcedureInitEvent) tempEvent));
        } else if (tempEvent instanceof KeyConnectedEvent) {
            return assembleBlob(eventTypeCode(tempEvent.getType()), timestamp, encodeEventHeader(tempEvent), encodeTextEvent((KeyConnectedEvent) tempEvent));
        }

        // An event that is none of the checked subclasses gives an empty string instead of an
        // exception.
        return "";
    }

    /**
     * The result is the toHex prefix, then the timestamp, header and payload, joined in that
     * order.
     */
    private static String assembleBlob(byte type, String timestamp, String header, String payLoad) {
        int blobLen = (timestamp.length() + header.length() + payLoad.length()) / 2;
        String payLoadLen = LockUtils2.toHex(new byte[]{});
        return payLoadLen + timestamp + header + payLoad;
    }

    /**
     * Maps the fifteen listed event types to codes 1 through 15; for example,
     * KEY_STATUS_REPORT_EVENT maps to 14. Any other type maps to -1.
     */
    private static byte eventTypeCode(EventType eventType) {
        switch (eventType) {
            case SIMPLE_LOCK_EVENT:
                return 1;
            case SIMPLE_POSITION_EVENT:
                return 2;
            case KEY_CONNECTED_EVENT:
                return 3;
            case KEY_REQUEST_DISCONNECT_EVENT:
                return 4;
            case KEY_ASSOCIATED_EVENT:
                return 5;
            case KEY_LOCK_EVENT:
                return 6;
            case KEY_INOUT_EVENT:
                return 7;
            case KEY_MODE_CHANGED_EVENT:
                return 8;
            case KEY_PROCEDURE_FINISHED_EVENT:
                return 9;
            case KEY_PROCEDURE_INIT_EVENT:
                return 10;
            case KEY_KICKED_OUT_EVENT:
                return 11;
            case LOGGING_EVENT:
                return 12;
            case AWAY_MODE_CHANGED_EVENT:
                return 13;
            case KEY_STATUS_REPORT_EVENT:
                return 14;
            case KEY_PROCEDURE_FAILED_EVENT:
                return 15;
            default:
                return -1;
        }
    }

    /**
     * Maps the nine listed procedure kinds to codes 1 through 9, and anything else to -1. Callers
     * write the result as the last payload byte.
     */
    private static byte lockCommandCode(ConfigItem command) {
        switch (command) {

            case DIRECT_UNLOCK:
                return 1;
            case AUTO_UNLOCK:
                return 2;
            case MODE:
                return 3;
            case ALWAYS_ON_UNLOCK:
                return 4;
            case DET_CONFIG:
                return 5;
            case ACCESSORY_CONNNECT:
                return 6;
            case ADMIN_ASSOCIATE:
                return 7;
            case KEY_ASSOCIATE:
                return 8;
            case KEY_CALIBRATION:
                return 9;
            default:
                return -1;
        }
    }

    private static String encodeKeyStatus(KeyStatusReportEvent tempEvent) {
        String extraData = tempEvent.getExtraData();
        byte statusType = tempEvent.getStatusReportType().getCode();
        // The array is one status byte followed by the extra data in the platform default charset.
        // For example, status code 2 with extra data "ab" gives the three bytes 2, 'a', 'b', and
        // empty extra data gives just the status byte. A null extra data string throws a
        // NullPointerException here.
        byte stausReportTlv[] = new byte[1 + extraData.getBytes().length];
        stausReportTlv[0] = statusType;
        System.arraycopy(extraData.getBytes(), 0, stausReportTlv, 1, extraData.getBytes().length);
        // getData() is appended as it is, after the hex conversion, so it is not converted again.
        return LockUtils2.toHex(stausReportTlv) + tempEvent.getData();
    }

    /**
     * The payload is a single byte holding the applied mode, cast so that only its low 8 bits
     * remain.
     */
    private static String encodeAlarm(AwayModeChangedEvent tempEvent) {
        int msb = 0;
        byte[] b = new byte[msb + 1];
        b[msb] = (byte) tempEvent.getAppliedMode();
        return LockUtils2.toHex(b);
    }

    /**
     * The six bytes are the low 32 bits of the duration in big-endian order, then the result byte,
     * then the procedure code. For example, a duration of 70000 gives 00 01 11 70, and any bits
     * above the 32nd are dropped.
     */
    private static String encodeTimestampEvent(KeyProcedureFailedEvent tempEvent) {
        int msb = 0;
        long l = tempEvent.getDuration();
        byte[] b = new byte[msb + 6];

        b[msb++] = (byte) ((l >> 24) & 0xFF);
        b[msb++] = (byte) ((l >> 16) & 0xFF);
        b[msb++] = (byte) ((l >> 0x8) & 0xFF);
        b[msb++] = (byte) ((l >> 0x0) & 0xFF);
        b[msb++] = (byte) tempEvent.getResult();
        b[msb++] = lockCommandCode(tempEvent.getKeyProcedureType());
        return LockUtils2.toHex(b);
    }

    /**
     * The payload is a single byte holding the position, truncated to its low 8 bits.
     */
    private static String encodeStateEvent(SimplePositionEvent tempEvent) {
        int msb = 0;
        byte[] b = new byte[msb + 1];
        b[msb] = (byte) tempEvent.getPosition();
        return LockUtils2.toHex(b);
    }

    /**
     * The payload is a single byte holding the lock state, truncated to its low 8 bits.
     */
    private static String encodeKeyCommand(SimpleLockEvent tempEvent) {
        int msb = 0;
        byte[] b = new byte[msb + 1];
        b[msb] = (byte) tempEvent.getLockState();
        return LockUtils2.toHex(b);
    }

    /**
     * This gives the same one-byte layout as encodeAlarm, here for the key's applied mode.
     */
    private static String encodeFlagEvent(KeyModeChangedEvent tempEvent) {
        int msb = 0;
        byte[] b = new byte[msb + 1];
        b[msb] = (byte) tempEvent.getAppliedMode();
        return LockUtils2.toHex(b);
    }

    /**
     * The eight bytes are the duration's low 32 bits in big-endian order, then flags, step count,
     * result code and procedure code, each as one byte. For example, a step count of 3 becomes the
     * sixth byte, 03.
     */
    private static String encodePositionEvent(KeyProcedureInitEvent tempEvent) {
        int msb = 0;
        long l = tempEvent.getDuration();
        byte[] b = new byte[msb + 8];

        b[msb++] = (byte) ((l >> 24) & 0xFF);
        b[msb++] = (byte) ((l >> 16) & 0xFF);
        b[msb++] = (byte) ((l >> 0x8) & 0xFF);
        b[msb++] = (byte) ((l >> 0x0) & 0xFF);
        b[msb++] = (byte) tempEvent.getFlags();
        b[msb++] = (byte) tempEvent.getStepCount();
        b[msb++] = (byte) tempEvent.getResultCode();
        b[msb++] = lockCommandCode(tempEvent.getKeyProcedureType());
        return LockUtils2.toHex(b);
    }

    /**
     * The payload is the raw name bytes in the platform default charset, with no length or
     * terminator, so its size depends on the name.
     */
    private static String encodeTextEvent(KeyConnectedEvent tempEvent) {
        byte[] b = tempEvent.getDeviceName().getBytes();

        return LockUtils2.toHex(b);
    }

    private static String encodeEventHeader(DetectorEvent tempEvent) {
        long l = tempEvent.getStartTime(); //starttime

        // The detector id must be a decimal number that fits in a long. Otherwise Long.parseLong
        // throws a NumberFormatException, and it propagates out of createBlob.
        l = Long.parseLong(tempEvent.getDetectorId()); //detector id

        l = tempEvent.getEndTime(); //end time

        return LockUtils2.toHex(new byte[]{});
    }
}

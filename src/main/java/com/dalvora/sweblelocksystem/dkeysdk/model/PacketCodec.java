/*
 * Decodes BLE advertisement data and lock-protocol packets, and encodes outgoing requests by
 * delegating to command and response classes. Scan helpers read the device name and byte 7 of the
 * manufacturer data. parsePacket reassembles multi-chunk messages into payloadBuffer, which is
 * static and shared, and picks a parser from the PacketType found by PacketType.fromCodeAndLength
 * and from the protocol version. Every chunk of one message must pass through parsePacket in
 * order. Call reset() to drop a partly built message.
 */
package com.dalvora.sweblelocksystem.dkeysdk.model;

import com.dalvora.sweblelocksystem.dkeysdk.api.LockSystem;
import com.dalvora.sweblelocksystem.dkeysdk.ble.ScanRecordData;
import com.dalvora.sweblelocksystem.dkeysdk.procedure.SessionResult;
import com.dalvora.sweblelocksystem.dkeysdk.command.AssociationParametersCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.AssociationPinRequestCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.AuthChallengeAcceptedCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.AuthChallengeCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.AuthCheckCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.AuthPinChallengeCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.BatteryInfoReplyCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.DetectorInfoCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.DetectorNameCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.DisconnectReqCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.DxTokenHashReplyCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.EcdhPublicResponse;
import com.dalvora.sweblelocksystem.dkeysdk.command.GetAllKeysReplyCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.KeyParams;
import com.dalvora.sweblelocksystem.dkeysdk.command.GetCodesReplyCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.GetGwParamDataReplyCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.GetIdentificationCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.GwStatusReplyCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.InOutUpdateCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.MasterPinReqCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.NoAvailableKeysCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.NotAssociatedCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.NotificationsUpdateCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.PrepareKeyReplyCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.StatusReportReplyCmd;
import com.dalvora.sweblelocksystem.dkeysdk.b.response.AckResponse;
import com.dalvora.sweblelocksystem.dkeysdk.b.response.AuthChallengeResponse;
import com.dalvora.sweblelocksystem.dkeysdk.b.response.CreatePendingAssociationResponse;
import com.dalvora.sweblelocksystem.dkeysdk.b.response.CreatePendingAssociationResponseV4;
import com.dalvora.sweblelocksystem.dkeysdk.b.response.GetConfigParamsMaskResponse;
import com.dalvora.sweblelocksystem.dkeysdk.b.response.GetIdentificationRequest;
import com.dalvora.sweblelocksystem.dkeysdk.b.response.GetIdentificationResponse;
import com.dalvora.sweblelocksystem.dkeysdk.b.response.GetKeyInformationOverviewResponse;
import com.dalvora.sweblelocksystem.dkeysdk.b.response.GetKeyInformationResponse;
import com.dalvora.sweblelocksystem.dkeysdk.b.response.GetNotificationsMaskResponse;
import com.dalvora.sweblelocksystem.dkeysdk.b.response.GetRssiResponse;
import com.dalvora.sweblelocksystem.dkeysdk.b.response.GetStatisticsBasicResponse;
import com.dalvora.sweblelocksystem.dkeysdk.b.response.GetStatisticsResponse;
import com.dalvora.sweblelocksystem.dkeysdk.b.response.GetStatisticsV23Response;
import com.dalvora.sweblelocksystem.dkeysdk.b.response.ReadConfigParamsResponse;
import com.dalvora.sweblelocksystem.dkeysdk.b.response.SetEnabledNotificationsMaskResponse;
import com.dalvora.sweblelocksystem.dkeysdk.b.response.UnassociateResponse;
import com.dalvora.sweblelocksystem.dkeysdk.b.response.UnassociateRspV23;
import com.dalvora.sweblelocksystem.dkeysdk.b.response.UnassociateRspV4;
import com.dalvora.sweblelocksystem.dkeysdk.b.response.UnassociateRspV5;
import com.dalvora.sweblelocksystem.dkeysdk.b.response.UnlockResultRsp;
import com.dalvora.sweblelocksystem.dkeysdk.b.response.UnlockRsp;
import com.dalvora.sweblelocksystem.dkeysdk.database.Logger2;

import java.util.ArrayList;
import java.util.List;

public class PacketCodec {
    private static final String TAG = "f0";

    /**
     * Header byte of the last continuation chunk. While bytesReceived is above zero, the next
     * chunk's low seven bits must match it.
     */
    private static byte continuationHeader;
    /**
     * Payload bytes gathered across the chunks of one message, without the type, length or
     * repeated code bytes. Because it is static, only one message can be reassembled at a time for
     * all callers.
     */
    private static List<Byte> payloadBuffer = new ArrayList<>();
    /**
     * A nonzero value means a continuation sequence is in progress. It goes back to zero when the
     * final chunk arrives or on any error.
     */
    private static int bytesReceived = 0;


    /**
     * Parses deviceIdStr from deviceNameStr
     *
     * @return deviceId or -1 on parsing error
     */
    public static long parseDeviceIdFromName(ScanRecordData scanResult) {
        String deviceNameStr = scanResult.getDeviceName();
        long deviceId;
        try {
            // The name is read as hexadecimal, so "1A2B" gives 6699. A name that is literally "-1"
            // also gives -1.
            deviceId = Long.parseLong(deviceNameStr, 16);
        } catch (Exception ex) {
            // A null or non-hex name throws NumberFormatException, and it ends here.
            deviceId = -1;
            Logger2.logError(TAG, "Could not parseLong from deviceName: " + deviceNameStr + ", returning -1");
        }

        return deviceId;
    }

    public static GatewayState getGatewayState(ScanRecordData scanResult) {
        byte[] manData = scanResult.getManufacturerData();
        // Byte 7 is read only when there are at least eight bytes. Shorter or absent data falls
        // through to GW_UNKNOWN.
        if (manData != null && manData.length > 7) {
            if (manData[7] == (byte) 0x39) {
                return GatewayState.GW_NORMAL;
            }
            if (manData[7] == (byte) 0x61) {
                return GatewayState.GW_ASSOCIATE;
            }
            if (manData[7] == (byte) 0x62) {
                return GatewayState.GW_BUSY;
            }
        }
        // Any byte 7 value other than the three matched above also ends here.
        return GatewayState.GW_UNKNOWN;
    }

    public static boolean isAssociationMode(ScanRecordData scanResult) {
        byte[] manData = scanResult.getManufacturerData();
        if (manData != null && manData.length > 7) {
            Logger2.logDebug(TAG, "isAssociationModeFromScanRecord manData[7] = " + manData[7]);
            // Any of three byte values counts as association mode. 0x34 is also accepted by
            // isSetupModeFromScan, so both can be true for one advertisement.
            return (manData[7]
                    == (byte) 0x32) || (manData[7] == (byte) 0x34) || (manData[7] == (byte) 0x35);
        }
        return false;
    }

    public static boolean isSetupModeFromScan(ScanRecordData scanResult) {
        byte[] manData = scanResult.getManufacturerData();
        if (manData != null && manData.length > 7) {
            // These literals are below 0x80, so comparing without a byte cast gives the same
            // result as comparing with one.
            return manData[7] == 0x33 || manData[7] == 0x34;
        }
        return false;
    }


    /*
        Encode commands
     */
    public static byte[] encodeRequest(SessionResult request) {
        // Builds a DisconnectReqCmd from the session result and returns its wire bytes.
        return new DisconnectReqCmd(request).toBytes();
    }

    public static byte[] encodeDeviceInfo(SweDevice detector) {
        // Versions up to and including 0x17 get GetIdentificationResponse with only the key id.
        // Later versions also carry the current login flag from LockSystem.
        if (detector.getProtocolVersion() <= 0x17) {
            return new GetIdentificationResponse(detector.getKey().getId()).toBytes();
        } else {
            return new GetIdentificationRequest(detector.getKey().getId(), LockSystem.isLoggedIn()).toBytes();
        }
    }

    public static byte[] encodeBytesPacket(byte[] bytes) {
        return new GetIdentificationCmd(bytes).toBytes();
    }

    public static void reset() {
        // continuationHeader is left as it is. It is only checked while bytesReceived is above
        // zero, so zeroing the count is enough to end a sequence.
        bytesReceived = 0;
        payloadBuffer.clear();
    }

    public static byte[] encodeCommandWithType(ResponseCode command, PacketType type) {
        // Wraps the command and packet type in an AckResponse and serializes it.
        return new AckResponse(command, type).toBytes();
    }

    public static byte[] encodeDataPacket(byte[] data) {
        return new AuthChallengeResponse(data).toBytes();
    }

    public static void logDisconnect() {
        Logger2.logDebug(TAG, String.format(" Disconnected next packet will contain length field"));
    }


    /*
        Parse commands
     */
    public static CmdResponse parsePacket(byte[] packet, int protocolVersion, int offset) {
        // Returns null on error, and CmdResponse(type, true) for a chunk that still awaits more
        // data. Once a chunk without the continuation bit arrives it returns the parsed message,
        // or null for types with no parser below. packet must hold at least one byte, because
        // packet[0] is read before any length check. For continuation chunks offset is the end
        // index of valid bytes; other chunks use their own length byte.
        CmdResponse parsedPacket = null;
        // Only runs mid-sequence. The continuation bit is masked out, so the final chunk (bit
        // clear) must carry the same type code as the earlier chunks, or the whole partial message
        // is discarded.
        if (bytesReceived > 0 && (packet[0] & 0b01111111) != (continuationHeader & 0b01111111)) {
            Logger2.logError(TAG,
                    String.format("Continuation pkt had different header (%02X)  than initial continuation header (%02X)", packet[0], continuationHeader));
            reset();
            return null;
        }

        // protocolVersion goes into the length parameter, which picks among variants that share a
        // code. For example, code 0x56 at version 5 resolves to UNASSOCIATE_RSP_V5.
        PacketType type = PacketType.fromCodeAndLength(packet[0], protocolVersion);

        if (type == null) {
            Logger2.logError(TAG, String.format("Command/response with id %02X is not handled", packet[0]));
            // The buffer is not reset here, so a partial sequence survives an unknown code.
            return null;
        }

        int i;

        if ((packet[0] & 0x80) == 0x80) { //Continuation packet
            // For continuation chunks offset marks the end of valid data. Bytes 1 to offset-1 are
            // copied, and byte 0 is the repeated header.
            if (offset > packet.length) {
                Logger2.logError(TAG, String.format("Continuation pkt length %d exceeds packet size %d", offset, packet.length));
                reset();
                return null;
            }
            //Payload without continuation CMD_code
            for (i = 1; i < offset; i++) {
                payloadBuffer.add(new Byte(packet[i]));
            }
            // When the loop ends i equals offset, so offset 20 adds 19 bytes. An offset of 0 or 1
            // adds none.
            bytesReceived += i - 1;
        } else {
            // The check runs before packet[1] is read. The length byte is signed, so a value of
            // 0x80 or more reads as negative, passes this check and copies no bytes.
            if (packet.length < 2 || packet[1] + 2 > packet.length) {
                Logger2.logError(TAG, String.format("Packet length field exceeds packet size %d", packet.length));
                reset();
                return null;
            }
            byte length = packet[1];
            //Payload without PacketType and Length
            for (i = 2; i <= (length + 1); i++) {
                // For {0x51, 0x02, a, b} the length is 2, so bytes 2 and 3 are copied.
                payloadBuffer.add(new Byte(packet[i]));
            }
            // i ends at length+2, so the count includes the type and length bytes. In the example
            // above it adds 4.
            bytesReceived += i;
        }
        // The 66-byte cap covers the whole reassembled message. It does not apply to the two reply
        // types that can carry long key or code lists. For example, two 19-byte chunks plus a
        // final chunk of length 30 give 38+32 = 70, which is rejected.
        if (bytesReceived > 66 && type != PacketType.GET_ALL_KEYS_REPLY_CMD
                && type != PacketType.GET_CODES_REPLY_CMD) {
            Logger2.logError(TAG, String.format("Command/response to long, total bytes received %d", bytesReceived));
            reset();
            return null;
        }
        Logger2.logDebug(TAG, String.format("total bytes reeived %d", bytesReceived));
        if ((packet[0] & 0x80) == 0x80) { //Continuation packet

            // Remembered so the next chunk can be matched against it at the header check above.
            continuationHeader = packet[0];

            // true marks an incomplete message. The caller should feed the next chunk and not act
            // on this result.
            return new CmdResponse(type, true);
        } else {
            // Clearing the count here means the next packet is not treated as a continuation.
            bytesReceived = 0;
        }

        // Only one chunk without the continuation bit reaches this point. The payloadBuffer now
        // holds every chunk's payload in arrival order.
        switch (type) {
            case GET_IDENTIFICATION_CMD:
                parsedPacket = new GetIdentificationCmd();
                break;

            case AUTH_CHALLENGE_CMD:
                parsedPacket = new AuthChallengeCmd(payloadBuffer);
                break;

            case AUTH_CHALLENGE_ACCEPTED_CMD:
                parsedPacket = new AuthChallengeAcceptedCmd(payloadBuffer);
                break;

            case DISCONNECT_REQ_CMD:
                parsedPacket = new DisconnectReqCmd(payloadBuffer);
                break;

            case IN_OUT_UPDATE_CMD:
                parsedPacket = new InOutUpdateCmd(payloadBuffer);
                break;

            case MASTER_PIN_REQ_CMD:
                parsedPacket = new MasterPinReqCmd();
                break;

            case ASSOCIATION_PARAMETERS_CMD:
                parsedPacket = new AssociationParametersCmd(payloadBuffer);
                break;

            case ASSOCIATION_PIN_REQ_CMD:
                parsedPacket = new AssociationPinRequestCmd();
                break;

            case NO_AVAILABLE_KEYS_CMD:
                parsedPacket = new NoAvailableKeysCmd();
                break;

            case ECDH_PUBLIC_CMD:
                parsedPacket = new EcdhPublicResponse(payloadBuffer);
                break;

            case NOTIFICATIONS_UPDATE_CMD:
                parsedPacket = new NotificationsUpdateCmd(payloadBuffer);
                break;

            case GET_IDENTIFICATION_RSP:
                parsedPacket = new GetIdentificationResponse(payloadBuffer);
                break;

            case ACK_RSP:
                parsedPacket = new AckResponse(payloadBuffer);
                break;

            case CREATE_PENDING_ASSOCIATION_RSP:
                parsedPacket = new CreatePendingAssociationResponse(payloadBuffer);
                break;
            case CREATE_PENDING_ASSOCIATION_RSP_V4:
                parsedPacket = new CreatePendingAssociationResponseV4(payloadBuffer);
                break;
            case PREPARE_KEY_REPLY_CMD:
                parsedPacket = new PrepareKeyReplyCmd(payloadBuffer);
                break;

            case GET_KEY_INFORMATION_OVERVIEW_RSP:
                parsedPacket = new GetKeyInformationOverviewResponse(payloadBuffer);
                break;

            case GET_KEY_INFORMATION_RSP:
                parsedPacket = new GetKeyInformationResponse(payloadBuffer);
                break;

            case UNASSOCIATE_RSP:
                parsedPacket = new UnassociateResponse(payloadBuffer);
                break;
            case UNASSOCIATE_RSP_V4:
                parsedPacket = new UnassociateRspV4(payloadBuffer);
                break;
            case UNASSOCIATE_RSP_V5:
                parsedPacket = new UnassociateRspV5(payloadBuffer);
                break;
            case UNASSOCIATE_RSP_V23:
                parsedPacket = new UnassociateRspV23(payloadBuffer);
                break;

            case NOT_ASSOCIATED_CMD:
                parsedPacket = new NotAssociatedCmd();
                break;

            case DET_TYPE_NAME_CMD:

                // A version above 0x1B is logged as 0x1B. The branch below is the same either way,
                // because both values are at least 0x08.
                if (protocolVersion > 0x1B) {
                    protocolVersion = 0x1B;
                }
                if (protocolVersion < 0x08) {
                    Logger2.logDebug(TAG, String.format("DET_TYPE_NAME_CMD, protocol version %d", protocolVersion));
                    parsedPacket = new DetectorNameCmd(payloadBuffer);
                } else {
                    Logger2.logDebug(TAG, String.format("DET_TYPE_NAME_CMD 2, protocol version %d", protocolVersion));
                    parsedPacket = new DetectorInfoCmd(payloadBuffer);
                }

                break;
            case GET_BATT_INFO_RSP:
                parsedPacket = new BatteryInfoReplyCmd(payloadBuffer);
                break;
            case GET_NOTIFICATIONS_MASK_RSP:
                parsedPacket = new GetNotificationsMaskResponse(payloadBuffer);
                break;
            case SET_ENABLED_NOTIFICATIONS_MASK_RSP:
                parsedPacket = new SetEnabledNotificationsMaskResponse(payloadBuffer);
                break;
            case READ_CONFIG_PARAMS_RSP:
                parsedPacket = new ReadConfigParamsResponse(payloadBuffer);
                break;
            case UNLOCK_RSP:
                // Versions below 0x11 use the older UnlockRsp layout.
                if (protocolVersion < 0x11) {
                    parsedPacket = new UnlockRsp(payloadBuffer);
                } else {
                    parsedPacket = new UnlockResultRsp(payloadBuffer);
                }
                break;
            case GET_CONFIG_PARAMS_MASK_RSP:
                Logger2.logDebug(TAG, "Parsing GET_CONFIG_PARAMS_MASK_RSP");
                parsedPacket = new GetConfigParamsMaskResponse(payloadBuffer);
                break;
            case AUTH_PIN_CHALLENGE_CMD:
                parsedPacket = new AuthPinChallengeCmd(payloadBuffer);
                break;
            case AUTH_CHECK_CMD:
                parsedPacket = new AuthCheckCmd(payloadBuffer);
                break;
            case GET_STATISTICS_RSP:
                // There are three layouts: below 0x08, from 0x08 up to 0x16, and from 0x17 on.
                if (protocolVersion < 0x08) {
                    parsedPacket = new GetStatisticsBasicResponse(payloadBuffer);
                } else if (protocolVersion < 0x17) {
                    parsedPacket = new GetStatisticsResponse(payloadBuffer);
                } else {
                    parsedPacket = new GetStatisticsV23Response(payloadBuffer);
                }
                break;
            case GET_RSSI_RSP:
                parsedPacket = new GetRssiResponse(payloadBuffer);
                break;
            case DX_TOKEN_HASH_REPLY_CMD:
                parsedPacket = new DxTokenHashReplyCmd(payloadBuffer);
                break;

            case GET_ALL_KEYS_REPLY_CMD:
                // From 0x17 the reply uses KeyParams.
                if (protocolVersion < 0x17) {
                    parsedPacket = new GetAllKeysReplyCmd(payloadBuffer);
                } else {
                    parsedPacket = new KeyParams(payloadBuffer);
                }
                break;
            case STATUS_REPORT_CMD:
                parsedPacket = new StatusReportReplyCmd(payloadBuffer);
                break;
            case GW_STATUS_CMD:
                parsedPacket = new GwStatusReplyCmd(payloadBuffer);
                break;
            case GW_GET_PARAM_DATA_CMD:
                parsedPacket = new GetGwParamDataReplyCmd(payloadBuffer);
                break;
            case GET_CODES_REPLY_CMD:
                parsedPacket = new GetCodesReplyCmd(payloadBuffer);
                break;
            default:
                // Types with no parser, including those only ever sent, return null, and the
                // buffer is still cleared.
                break;
        }

        // The parser object has already been built from the list. Any parser that kept a reference
        // to it would now see it empty.
        payloadBuffer.clear();

        return parsedPacket;
    }
}

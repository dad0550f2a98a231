/*
 * Drives one connection to a gateway device through a chain of callbacks: the authenticator
 * reports link state to onAuthentication, the lock's packets arrive in handleResponse, and the
 * user's PINs come in through verify (association PIN) and accepts (master PIN). Association runs
 * as a challenge request, a hashed PIN reply to the lock's challenge, an ECDH public key exchange
 * and the decryption of the session key, which is then stored on lockContext. Gateway parameters
 * are read one type at a time in a fixed order, each reassembled from data chunks before the next
 * request goes out. Configuration is written step by step in chunks, each sent only after the
 * previous command gets a SUCCESS ack. connState decides which PIN input is accepted, and stop and
 * timeouts go through triggerDisconnect, with the session finishing once the authenticator reports
 * the link unauthenticated.
 */
package com.dalvora.sweblelocksystem.dkeysdk.procedure;

import com.dalvora.sweblelocksystem.dkeysdk.authentication.AuthenticationManager2;
import com.dalvora.sweblelocksystem.dkeysdk.authentication.NotAuthenticatedException;
import com.dalvora.sweblelocksystem.dkeysdk.database.BroadcastIntent;
import com.dalvora.sweblelocksystem.dkeysdk.database.DatabaseHelper;
import com.dalvora.sweblelocksystem.dkeysdk.database.EventBroadcaster;
import com.dalvora.sweblelocksystem.dkeysdk.database.Logger2;
import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.SweDevice;
import com.dalvora.sweblelocksystem.dkeysdk.model.DoorKey;
import com.dalvora.sweblelocksystem.dkeysdk.model.EcdhKeyExchange;
import com.dalvora.sweblelocksystem.dkeysdk.model.GatewayEvent;
import com.dalvora.sweblelocksystem.dkeysdk.model.GatewayParam;
import com.dalvora.sweblelocksystem.dkeysdk.model.LockKey;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;
import com.dalvora.sweblelocksystem.dkeysdk.model.ProtocolMessage;
import com.dalvora.sweblelocksystem.dkeysdk.model.ResponseCode;
import com.dalvora.sweblelocksystem.dkeysdk.command.AssociationParametersCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.AuthCheckCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.AuthPinChallengeCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.AuthPinChallengeReplyCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.DetectorInfoCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.DetectorNameCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.EcdhPublicCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.EcdhPublicResponse;
import com.dalvora.sweblelocksystem.dkeysdk.command.GetGwParamCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.GetGwParamDataReplyCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.GwStatusReplyCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.MasterPinReplyCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.RequestChallengeCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.SetGwParamCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.SetGwParamDataCmd;
import com.dalvora.sweblelocksystem.dkeysdk.b.response.AckResponse;

/**
 * Implements Verifier for the association PIN and Acceptor for the master PIN; each acts only
 * while connState is in the matching entry state, which handleResponse sets when the lock asks for
 * that PIN.
 */
public class GatewayController extends Procedure implements Verifier, Acceptor {
    private static final String TAG = "g";

    /**
     * Reassembly buffer for the parameter being read, sized to expectedParamLength when the first
     * data reply for that parameter arrives.
     */
    private byte[] paramBuffer;
    private GwParamParser paramParser;

    /**
     * Offset into the current config step's payload; reset to 0 once that payload is fully sent,
     * just before moving to the next step.
     */
    private int bytesSent = 0;
    /**
     * totalCfgBytes and cfgBytesDone feed the progress percent; cfgBytesDone grows across all
     * steps and no method here resets it.
     */
    private int totalCfgBytes = 0;
    private int cfgBytesDone = 0;
    /**
     * Source of every config payload read by the two step methods.
     */
    private ProtocolMessage gwConfig = null;
    /**
     * At most one of the two association PIN forms is non-null at a time; each verify method sets
     * one and clears the other, and the PIN-challenge handler hashes whichever is set.
     */
    private String associatePin;
    private byte[] associatePinBytes;
    /**
     * Parameter currently being read; null means no read is in progress, and data replies are then
     * ignored.
     */
    private GatewayParam gwParamType;
    /**
     * -1 means the total length of the current parameter is not yet known; the first data reply
     * for it sets the value.
     */
    private int expectedParamLength;
    private int receivedParamLength;
    /**
     * connState gates PIN entry; cfgStep tracks which config payload is being written and is NONE
     * when idle or finished.
     */
    private ConnectionState connState;
    private ConfigStep cfgStep;
    /**
     * Starts in AUTHENTICATING with no config step, no parameter read pending and the length
     * counters at their empty values.
     */
    public GatewayController(AuthenticationManager2 authenticator, SweDevice detectorInfo) {
        super(TAG, authenticator, detectorInfo, 9999999);

        connState = ConnectionState.AUTHENTICATING;
        cfgStep = ConfigStep.NONE;
        gwParamType = null;
        expectedParamLength = -1;
        receivedParamLength = 0;
        paramParser = new GwParamParser();
        gwConfig = null;
    }

    @Override
    public void onStart2() {
        // Stops at once with STOPPED; stop records the result and disconnects, so the procedure
        // then finishes through onAuthentication.
        this.stop(SessionResult.STOPPED);
    }

    @Override
    public void onFinish() {
    }

    @Override
    public void onAuthentication(AuthenticationManager2.AuthState authState) {
        // The AUTHENTICATED case disconnects right away; the NOT_AUTHENTICATED case is where the
        // procedure actually finishes.
        switch(authState) {
            case AUTHENTICATED:
                Logger2.logDebug(TAG, "authState NOT AUTHENTICATED");
                this.triggerDisconnect();
                break;
            case NOT_AUTHENTICATED:
                Logger2.logDebug(TAG, "authState NOT AUTHENTICATED");
                // When this procedure asked for the disconnect, the result stored by stop or an
                // error path is reported; a drop it did not ask for counts as FAILURE.
                if (this.connState == ConnectionState.DISCONNECTING) {
                    EventBroadcaster.getInstance().sendAction("com.dalvora.sweblelocksystem.centrallib.action.PROCESSING_STOP");
                    this.finishProcedure(this.result);
                } else {
                    this.finishProcedure(SessionResult.FAILURE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Moves cfgStep along the fixed order CA_CERT, NTP1, NTP2, URL, USERNAME, PASSWORD, GW_GSS,
     * GW_GAS1, GW_GAS2, GW_GAS3, URL_2, then NONE, and at once starts the new step. From NONE it
     * stays NONE, so a call after the last step repeats the finished broadcast.
     */
    private void advanceCfgStep() {
        Logger2.logDebug(TAG, "Finished state: " + this.cfgStep);
        switch(this.cfgStep) {
            case CA_CERT:
                this.cfgStep = ConfigStep.NTP1;
                break;
            case NTP1:
                this.cfgStep = ConfigStep.NTP2;
                break;
            case NTP2:
                this.cfgStep = ConfigStep.URL;
                break;
            case URL:
                this.cfgStep = ConfigStep.USERNAME;
                break;
            case USERNAME:
                this.cfgStep = ConfigStep.PASSWORD;
                break;
            case PASSWORD:
                this.cfgStep = ConfigStep.GW_GSS;
                break;
            case GW_GSS:
                this.cfgStep = ConfigStep.GW_GAS1;
                break;
            case GW_GAS1:
                this.cfgStep = ConfigStep.GW_GAS2;
                break;
            case GW_GAS2:
                this.cfgStep = ConfigStep.GW_GAS3;
                break;
            case GW_GAS3:
                this.cfgStep = ConfigStep.URL_2;
                break;
            case URL_2:
                this.cfgStep = ConfigStep.NONE;
                break;
            default:
                break;
        }
        Logger2.logDebug(TAG, "Now in state: " + this.cfgStep);
        this.sendCurrentCfgStep();
    }

    private void sendCurrentCfgStep() {
        // Each step maps to one gwConfig field; String fields are turned into bytes with the
        // platform default charset.
        byte[] cfgData = new byte[0];
        switch(this.cfgStep) {
            case CA_CERT:
                cfgData = this.gwConfig.getChallenge();
                break;
            case NTP1:
                cfgData = this.gwConfig.getHost().getBytes();
                break;
            case NTP2:
                cfgData = this.gwConfig.getUser().getBytes();
                break;
            case URL:
                cfgData = this.gwConfig.getUrl().getBytes();
                break;
            case USERNAME:
                cfgData = this.gwConfig.getPin().getBytes();
                break;
            case PASSWORD:
                cfgData = this.gwConfig.getPassword().getBytes();
                break;
            case GW_GSS:
                cfgData = this.gwConfig.getCertificate();
                break;
            case GW_GAS1:
                cfgData = this.gwConfig.getResponse();
                break;
            case GW_GAS2:
                cfgData = this.gwConfig.getNonce();
                break;
            case GW_GAS3:
                cfgData = this.gwConfig.getSignature();
                break;
            case URL_2:
                cfgData = this.gwConfig.getSsid().getBytes();
                break;
            case NONE:
                // NONE is reached after URL_2; result 0 here marks success, while the NACK paths
                // in handleResponse report 4.
                Logger2.logDebug(TAG, "NONE - ALL CFG IS FINISHED - BROADCAST CONFIGURE FINISHED!");
                EventBroadcaster doneBroadcaster = EventBroadcaster.getInstance();
                BroadcastIntent doneIntent = doneBroadcaster.createBroadcast("com.dalvora.sweblelocksystem.centrallib.action.ACTION_GW_CONFIGURE_FINISHED");
                doneIntent.addInt("com.dalvora.sweblelocksystem.centrallib.action.EXTRA_GW_CONFIGURE_RESULT", 0);
                doneBroadcaster.sendMessage(doneIntent);
                this.gwConfig.getCertificate();
                break;
            default:
                Logger2.logDebug(TAG, "Sending SetGwParamCmd for type " + (Object)null + " and length: " + cfgData.length);
                SetGwParamCmd cmd = new SetGwParamCmd((GatewayParam)null, cfgData.length);

                try {
                    this.authenticator.sendCommand(this.lockContext, cmd);
                } catch (NotAuthenticatedException e) {
                    Logger2.logException(e, TAG, "");
                }
        }
    }

    /**
     * Called on each SUCCESS ack for a set-param or set-param-data command. Sends the next slice
     * of the current step's payload starting at bytesSent; when nothing is left it resets
     * bytesSent and advances to the next step instead of sending.
     */
    private void sendNextCfgChunk() {
        byte[] cfgData = new byte[0];
        switch(this.cfgStep) {
            case CA_CERT:
                cfgData = this.gwConfig.getChallenge();
                break;
            case NTP1:
                cfgData = this.gwConfig.getHost().getBytes();
                break;
            case NTP2:
                cfgData = this.gwConfig.getUser().getBytes();
                break;
            case URL:
                cfgData = this.gwConfig.getUrl().getBytes();
                break;
            case USERNAME:
                cfgData = this.gwConfig.getPin().getBytes();
                break;
            case PASSWORD:
                cfgData = this.gwConfig.getPassword().getBytes();
                break;
            case GW_GSS:
                cfgData = this.gwConfig.getCertificate();
                break;
            case GW_GAS1:
                cfgData = this.gwConfig.getResponse();
                break;
            case GW_GAS2:
                cfgData = this.gwConfig.getNonce();
                break;
            case GW_GAS3:
                cfgData = this.gwConfig.getSignature();
                break;
            case URL_2:
                cfgData = this.gwConfig.getSsid().getBytes();
                break;
        }

        Logger2.logDebug(TAG, "cfgDataLength: " + 0);
        // Example: a 600-byte payload goes out as 253, 253 and 94 bytes; the fourth call finds 0
        // left and advances.
        int cfgDataLength = cfgData.length - this.bytesSent;
        if (cfgDataLength == 0) {
            Logger2.logDebug(TAG, "Finished sending CFG!");
            this.bytesSent = 0;
            this.advanceCfgStep();
        } else {
            // At most 253 bytes are sent per chunk
            int numBytesToSend = 253;
            if (cfgDataLength <= 253) {
                numBytesToSend = cfgDataLength;
            }

            Logger2.logDebug(TAG, "Sending data sendNextSetCfgDataData with length: " + 0 + " -  bytesLeft: " + cfgDataLength + " - numBytesToSend: " + numBytesToSend);
            byte[] tmp = new byte[numBytesToSend];
            System.arraycopy(cfgData, this.bytesSent, tmp, 0, numBytesToSend);
            SetGwParamDataCmd cmd = new SetGwParamDataCmd(tmp);
            // Both counters grow before the command is sent, so progress counts a chunk once it is
            // handed to the authenticator, not when it is acked.
            this.bytesSent += numBytesToSend;
            this.cfgBytesDone += numBytesToSend;
            // Integer percent rounded down: 506 bytes done of 1000 gives 50.
            int percent = 100 * this.cfgBytesDone / this.totalCfgBytes;
            EventBroadcaster broadcaster = EventBroadcaster.getInstance();
            BroadcastIntent intent = broadcaster.createBroadcast("com.dalvora.sweblelocksystem.centrallib.action.ACTION_GW_PROGRESS");
            intent.addInt("com.dalvora.sweblelocksystem.centrallib.action.EXTRA_GW_PROGRESS", percent);
            broadcaster.sendMessage(intent);

            try {
                this.authenticator.sendCommand(this.lockContext, cmd);
            } catch (NotAuthenticatedException e) {
                Logger2.logException(e, TAG, "");
            }
        }

    }

    /**
     * Announces PROCESSING_START before asking the lock for a challenge; the matching
     * PROCESSING_STOP goes out in onAuthentication when a requested disconnect completes.
     */
    private void sendProcessingChallenge(byte algo, long challenge) {
    try {
            EventBroadcaster.getInstance().sendAction("com.dalvora.sweblelocksystem.centrallib.action.PROCESSING_START");
            this.authenticator.sendCommand(this.lockContext, new RequestChallengeCmd(algo, challenge));
        } catch (NotAuthenticatedException e) {
            Logger2.logException(e, TAG, "");
        }

    }
    /**
     * Uppercase hex, two digits per byte with the high nibble first; masking with 0xff keeps
     * negative bytes in 0..255, so {0x0A, (byte)0xFF} gives "0AFF". An empty array gives an empty
     * string.
     */
    public static String toHex(byte[] data) {
        char[] hexChars = new char[data.length * 2];
        for(int i = 0; i < data.length; i++) {
            int value = data[i] & 0xff;
            int pos = i * 2;
            hexChars[pos] = HEX_DIGITS[value >>> 4];
            hexChars[pos + 1] = HEX_DIGITS[value & 0x0f];
        }
        return new String(hexChars);
    }

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Passes the master PIN string straight to MasterPinReplyCmd, with no hashing done here; a
     * NotAuthenticatedException is only logged.
     */
    private void sendMasterPin(String pin) {
        try {
            this.authenticator.sendCommand(this.lockContext, new MasterPinReplyCmd(pin));
        } catch (NotAuthenticatedException e) {
            Logger2.logException(e, TAG, "");
        }

    }



    /**
     * Answers the lock's PIN challenge with the authenticator's hash of the PIN. A null PIN ends
     * the session as NOT_ASSOCIATED; a null hash only disconnects, so whatever result is stored at
     * that time is reported.
     */
    private void sendPinHash(String pin) {
        try {
            if (pin == null) {
                Logger2.logError(TAG, "associatePin is null, old Dx?");
                this.finishProcedure(SessionResult.NOT_ASSOCIATED);
                this.triggerDisconnect();
                return;
            }

            byte[] buffer = this.authenticator.hashPin(pin);
            if (buffer == null) {
                Logger2.logError(TAG, "Failed to generate hash");
                this.triggerDisconnect();
                return;
            }

            this.authenticator.sendCommand(this.lockContext, new AuthPinChallengeReplyCmd(buffer));
        } catch (NotAuthenticatedException e) {
            Logger2.logException(e, TAG, "");
        }

    }

    @Override
    public void finishAfterTimeout() {
        // Ends by disconnecting; the procedure itself finishes when the authenticator reports
        // NOT_AUTHENTICATED while DISCONNECTING.
        this.triggerDisconnect();
    }

    @Override
    public void start(Listener listener) {
        super.start(listener);
        if (authenticator.getAuthentication(lockContext) == AuthenticationManager2.AuthState.NOT_AUTHENTICATED) {
            resetToAuthenticating();
        }else if(authenticator.getAuthentication(lockContext) == AuthenticationManager2.AuthState.AUTHENTICATED){

        }

    }

    /**
     * Resetting connState makes both PIN entry methods refuse input until the lock asks for a PIN
     * again.
     */
    private void resetToAuthenticating() {
        connState = ConnectionState.AUTHENTICATING;
        authenticator.startAuthentication(lockContext, false);
    }

    /**
     * DISCONNECTING is set before asking the authenticator to disconnect, so the NOT_AUTHENTICATED
     * callback that follows reports this.result instead of FAILURE. Callers wanting a specific
     * result store it before calling.
     */
    private void triggerDisconnect() {
        Logger2.logDebug(TAG, "triggerDisconnect");
        connState = ConnectionState.DISCONNECTING;
        this.authenticator.disconnect(lockContext, result);

    }

    @Override
    public void continueProcedure() {
        Logger2.logError(TAG, "Link setup unexpectedly performed");
    }


    @Override
    public boolean accepts(String pin) {
        if (this.connState != ConnectionState.ENTER_MASTER_PIN) {
            Logger2.logError(TAG, "masterPinEntry: wrong state " + this.connState);
            return false;
        } else if (pin == null) {
            Logger2.logError(TAG, "masterPinEntry: PIN is null");
            return false;
        } else if (pin.length() > 8) {
            Logger2.logError(TAG, "masterPinEntry: PIN is not correct size");
            return false;
        } else {
            this.sendMasterPin(pin);
            return true;
        }
    }

    @Override
    public boolean verify(byte[] pass) {
        if (this.connState != ConnectionState.ENTER_ASSOCIATE_PIN) {
            Logger2.logError(TAG, "associatePinEntry: wrong state " + this.connState);
            this.stop(SessionResult.FAILURE);
            return false;
        } else if (pass == null) {
            Logger2.logError(TAG, "associatePinEntry: PIN is null");
            this.stop(SessionResult.FAILURE);
            return false;
        } else if (pass.length>8) {
            Logger2.logError(TAG, "associatePinEntry: PIN is not correct size");
            this.stop(SessionResult.FAILURE);
            return false;
        } else {
            // Clearing the string form makes the challenge handler hash these bytes instead.
            this.associatePin = null;
            this.associatePinBytes = pass;
            this.sendProcessingChallenge((byte)1, 4294967294L);
            Logger2.logError(TAG, "data Send request challenge");
            return true;
        }
    }

    @Override
    public boolean verify(String pin) {
        if (this.connState != ConnectionState.ENTER_ASSOCIATE_PIN) {
            Logger2.logError(TAG, "associatePinEntry: wrong state " + this.connState);
            this.stop(SessionResult.FAILURE);
            return false;
        } else if (pin == null) {
            Logger2.logError(TAG, "associatePinEntry: PIN is null");
            this.stop(SessionResult.FAILURE);
            return false;
        } else if (pin.length() > 8) {
            Logger2.logError(TAG, "associatePinEntry: PIN is not correct size");
            this.stop(SessionResult.FAILURE);
            return false;
        } else {
            this.associatePin = pin;
            this.associatePinBytes = null;
            this.sendProcessingChallenge((byte)1, 4294967294L);
            Logger2.logError(TAG, "data Send request challenge");
            return true;
        }
    }

    @Override
    public void stop(SessionResult result) {
        Logger2.logDebug(TAG, "stop result: " + result);
        super.stop(result);
        this.result = result;
        triggerDisconnect();
    }

    private void broadcastServerAuth(boolean successful) {
        // true maps to ALL_PARAMS_RECEIVED and false to ALL_PARAMS_FAILED; neither carries extras.
        String action = !successful ? "com.dalvora.sweblelocksystem.centrallib.action.ACTION_GW_ALL_PARAMS_FAILED" : "com.dalvora.sweblelocksystem.centrallib.action.ACTION_GW_ALL_PARAMS_RECEIVED";
        EventBroadcaster broadcaster = EventBroadcaster.getInstance();
        broadcaster.sendMessage(broadcaster.createBroadcast(action));
    }

    /**
     * Tells listeners which device is ready, by lockContext's device ID; sent once the last
     * parameter has been read.
     */
    private void broadcastReadyForCommands() {
        EventBroadcaster broadcaster = EventBroadcaster.getInstance();
        BroadcastIntent intent = broadcaster.createBroadcast("com.dalvora.sweblelocksystem.centrallib.action.ACTION_PROCEDURE_READY_CMDS");
        intent.addLong("com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_DEVICE_ID", this.lockContext.getDeviceId());
        broadcaster.sendMessage(intent);
    }
    /**
     * Decodes the two version parameter types from raw bytes; every other type yields no value.
     */
    public class GwParamParser {

        public void parseParam(GatewayParam type, byte[] data) {
            String decodedString = new String(data);
            String value = "";
            switch(type) {
                // Needs at least 8 bytes: bytes 3 down to 0 print as two-digit decimals in that
                // reverse order, then a dot and bytes 4 to 7 read as an unsigned little-endian
                // number. Example: {1,2,3,4,16,0,0,0} gives "04030201.16".
                case GW_PARAM_W_VER:
                    if (data.length < 8) {
                        break;
                    }
                    long bstVersion = 0L;
                    bstVersion |= (long)data[4] & 255L;
                    bstVersion |= ((long)data[5] & 255L) << 8;
                    bstVersion |= ((long)data[6] & 255L) << 16;
                    bstVersion |= ((long)data[7] & 255L) << 24;
                    value = String.format("%02d%02d%02d%02d", 255L & (long)data[3], 255L & (long)data[2], 255L & (long)data[1], 255L & (long)data[0]) + "." + bstVersion;
                    break;
                // Needs at least 4 bytes, read as an unsigned little-endian number:
                // {0x10,0x27,0,0} gives "10000".
                case GW_PARAM_B_VER:
                    if (data.length < 4) {
                        break;
                    }
                    long bootVersion = 0L;
                    bootVersion |= (long)data[0] & 255L;
                    bootVersion |= ((long)data[1] & 255L) << 8;
                    bootVersion |= ((long)data[2] & 255L) << 16;
                    bootVersion |= ((long)data[3] & 255L) << 24;
                    value = "" + bootVersion;
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected boolean canSendInOut() {
        return false;
    }

    @Override
    public boolean handleResponse(CmdResponse response) {
        switch (response.getType()) {
            case GET_IDENTIFICATION_CMD:
                // Opens association PIN entry and asks listeners for the PIN; no ack is sent for
                // this packet.
                this.connState = ConnectionState.ENTER_ASSOCIATE_PIN;
                Logger2.logError(TAG, " data Get identification rsp");
                EventBroadcaster.getInstance().sendAction("com.dalvora.sweblelocksystem.centrallib.action.ASSOCIATION_PIN_REQUESTED");
                break;

            case AUTH_PIN_CHALLENGE_CMD:
                // The challenge becomes the encryption IV before the ack and the hashed PIN reply
                // go out. The string PIN wins if set; if neither form is set, only the ack is
                // sent.
                AuthPinChallengeCmd authPinChallengeCmd = (AuthPinChallengeCmd)response;
                authenticator.setEncryptionIv(authPinChallengeCmd.getChallenge());
                connState = ConnectionState.ENTER_ASSOCIATE_PIN;
                sendAck(ResponseCode.SUCCESS, PacketType.AUTH_PIN_CHALLENGE_CMD);
                if (associatePin != null) {
                    sendPinHash(associatePin);
                    break;
                }
                if (associatePinBytes != null) {
                    sendAssociatePinHash(associatePinBytes);
                }
                break;
            case MASTER_PIN_REQ_CMD:
                // Acks first, then opens master PIN entry so accepts will pass the PIN on.
                sendAck(ResponseCode.SUCCESS, PacketType.MASTER_PIN_REQ_CMD);
                this.connState = ConnectionState.ENTER_MASTER_PIN;
                EventBroadcaster.getInstance().sendAction("com.dalvora.sweblelocksystem.centrallib.action.MASTER_PIN_REQUESTED");
                break;
            case ASSOCIATION_PIN_REQ_CMD:
                this.connState = ConnectionState.ENTER_ASSOCIATE_PIN;
                this.sendAck(ResponseCode.SUCCESS, PacketType.ASSOCIATION_PIN_REQ_CMD);
                break;

            case ASSOCIATION_PARAMETERS_CMD:
                // Decrypts the session key with the ECDH pair stored when ECDH_PUBLIC_CMD was
                // handled; if that yields no key, the session ends as FAILURE.
                AssociationParametersCmd parametersCmd = (AssociationParametersCmd)response;
                this.connState = ConnectionState.ASSOCIATION_PARAMETERS_RECEIVED;
                LockKey sessionKey = parametersCmd.decryptResponse(lockContext.getSweEcdh());
                if (sessionKey == null) {
                    Logger2.logError(TAG, "Was not able to decrypt the SK. ECDH negotiation must have gone bad. Disconnecting.");
                    this.result = SessionResult.FAILURE;
                    this.triggerDisconnect();
                    break;
                }

                // Stores the key with its session ID and drops the ECDH pair. The ack is sent
                // before the cipher keys switch to the session key.
                DoorKey newKey = new DoorKey(parametersCmd.getSessionId(), sessionKey);
                lockContext.setKey(newKey);
                lockContext.setSweEcdh(null);
                lockContext.setAssociated(true);
                this.sendAck(ResponseCode.SUCCESS, PacketType.ASSOCIATION_PARAMETERS_CMD);
                this.authenticator.setCipherKeys(sessionKey.getBytes(), null, true);
                EventBroadcaster.getInstance().sendAction("com.dalvora.sweblelocksystem.centrallib.action.ACTION_ASSOCIATED_SUCCESS");
                this.connState = ConnectionState.AUTHENTICATED;
                break;

            case NO_AVAILABLE_KEYS_CMD:
                // Acks, then ends the session as NO_KEYS_AVAILABLE without a disconnect here.
                this.sendAck(ResponseCode.SUCCESS, PacketType.NO_AVAILABLE_KEYS_CMD);
                this.finishProcedure(SessionResult.NO_KEYS_AVAILABLE);
                break;

            case GW_STATUS_CMD:
                // Broadcasts the numeric status code first, then acks and returns directly.
                GwStatusReplyCmd gwStatusReplyCmd = (GwStatusReplyCmd)response;
                Logger2.logDebug(TAG, "Received GW_STATUS_CMD: " + gwStatusReplyCmd.getGwStatus());
                gwStatusReplyCmd.getGwStatus();
                GatewayEvent event = GatewayEvent.GW_WIFI_AP;
                EventBroadcaster statusBroadcaster = EventBroadcaster.getInstance();
                BroadcastIntent statusIntent = statusBroadcaster.createBroadcast("com.dalvora.sweblelocksystem.centrallib.action.ACTION_GW_STATUS");
                statusIntent.addInt("com.dalvora.sweblelocksystem.centrallib.action.EXTRA_GW_STATUS", gwStatusReplyCmd.getGwStatus().getCode());
                statusBroadcaster.sendMessage(statusIntent);
                this.sendAck(ResponseCode.SUCCESS, PacketType.GW_STATUS_CMD);
                return true;

            case ACK_RSP:
                // Acks are matched by the request type they answer. For the PIN-challenge reply,
                // SUCCESS turns on encryption and WRONG_PIN is broadcast; other statuses are
                // ignored.
                AckResponse ackResponse = (AckResponse)response;
                if (ackResponse.getRequestType() == PacketType.AUTH_PIN_CHALLENGE_REPLAY_CMD) {
                    if (ackResponse.getStatus() == ResponseCode.WRONG_PIN) {
                        EventBroadcaster.getInstance().sendAction("com.dalvora.sweblelocksystem.centrallib.action.WRONG_ASSOCIATION_PIN");
                    } else if (ackResponse.getStatus() == ResponseCode.SUCCESS) {
                        this.authenticator.enableEncryption(this.lockContext);
                    }
                } else {
                    // A SUCCESS ack on either set command pulls the next chunk or step, keeping
                    // one config command outstanding at a time; any other status aborts
                    // configuration with result 4 and leaves cfgStep where it was.
                    if (ackResponse.getRequestType() == PacketType.GW_SET_PARAM_CMD) {
                        switch(ackResponse.getStatus()) {
                            case SUCCESS:
                                Logger2.logDebug(TAG, "Received SUCCESS ACK on GW_SET_PARAM_CMD, sending NEXT data!");
                                this.sendNextCfgChunk();
                                return true;
                            default:
                                Logger2.logError(TAG, "Received NACK: " + (int) ackResponse.getStatus().getCode() + " on GW_SET_PARAM_CMD, aborting!");
                                EventBroadcaster nackBroadcaster = EventBroadcaster.getInstance();
                                BroadcastIntent nackIntent = nackBroadcaster.createBroadcast("com.dalvora.sweblelocksystem.centrallib.action.ACTION_GW_CONFIGURE_FINISHED");
                                nackIntent.addInt("com.dalvora.sweblelocksystem.centrallib.action.EXTRA_GW_CONFIGURE_RESULT", 4);
                                nackBroadcaster.sendMessage(nackIntent);
                                return true;
                        }
                    } else {
                        if (ackResponse.getRequestType() == PacketType.GW_SET_PARAM_DATA_CMD) {
                            switch(ackResponse.getStatus()) {
                                case SUCCESS:
                                    Logger2.logDebug(TAG, "Received SUCCESS ACK on GW_SET_PARAM_DATA_CMD, sending NEXT data!");
                                    this.sendNextCfgChunk();
                                    return true;
                                default:
                                    Logger2.logError(TAG, "Received NACK: " + (int) ackResponse.getStatus().getCode() + " on GW_SET_PARAM_DATA_CMD, aborting!");
                                    Logger2.logError(TAG, "Conf state is: " + this.cfgStep);
                                    EventBroadcaster nackBroadcaster = EventBroadcaster.getInstance();
                                    BroadcastIntent nackIntent = nackBroadcaster.createBroadcast("com.dalvora.sweblelocksystem.centrallib.action.ACTION_GW_CONFIGURE_FINISHED");
                                    nackIntent.addInt("com.dalvora.sweblelocksystem.centrallib.action.EXTRA_GW_CONFIGURE_RESULT", 4);
                                    nackBroadcaster.sendMessage(nackIntent);
                                    return true;
                            }
                        } else {
                            if (ackResponse.getRequestType() == PacketType.GW_STATE_SET_CMD) {
                                switch(ackResponse.getStatus()) {
                                    case SUCCESS:
                                        Logger2.logDebug(TAG, "Received SUCCESS ACK on GW_STATE_SET_CMD!");
                                        EventBroadcaster.getInstance().sendAction("com.dalvora.sweblelocksystem.centrallib.action.ACTION_GW_STATE_ACKED");
                                        return true;
                                    default:
                                        Logger2.logError(TAG, "Received NACK: " + (int) ackResponse.getStatus().getCode() + " on GW_STATE_SET_CMD!");
                                        return true;
                                }
                            }

                            // A NACK on a parameter request clears gwParamType, so later data
                            // replies are ignored, and reports the read as failed.
                            if (ackResponse.getRequestType() == PacketType.GW_GET_PARAM_CMD) {
                                switch(ackResponse.getStatus()) {
                                    case SUCCESS:
                                        Logger2.logDebug(TAG, "Received SUCCESS ACK on GW_GET_PARAM_CMD!");
                                        return true;
                                    default:
                                        Logger2.logError(TAG, "Received NACK: " + (int) ackResponse.getStatus().getCode() + " on GW_GET_PARAM_CMD!");
                                        this.gwParamType = null;
                                        this.broadcastServerAuth(false);
                                        return true;
                                }
                            }

                            // Acks for any other request type are left unhandled.
                            return false;
                        }

                    }
                }
                return true;
            case GW_GET_PARAM_DATA_CMD:
                // The first reply for a parameter carries its total length in the field read by
                // getParamId; later replies only add data. A negative length aborts the read.
                GetGwParamDataReplyCmd paramDataReplyCmd = (GetGwParamDataReplyCmd)response;
                Logger2.logDebug(TAG, "GW_GET_PARAM_DATA_CMD");
                if (this.gwParamType != null) {
                    Logger2.logDebug(TAG, "Have request param for: " + this.gwParamType);
                    if (this.expectedParamLength == -1) {
                        Logger2.logDebug(TAG, "expectedParamLength was -1, setting it to: " + paramDataReplyCmd.getParamId());
                        if (paramDataReplyCmd.getParamId() < 0) {
                            Logger2.logError(TAG, "Invalid param length: " + paramDataReplyCmd.getParamId());
                            this.gwParamType = null;
                            this.broadcastServerAuth(false);
                            return true;
                        }
                        this.expectedParamLength = paramDataReplyCmd.getParamId();
                        this.paramBuffer = new byte[this.expectedParamLength];
                    }

                    // Each chunk is acked before it is stored; storing the last one triggers the
                    // next parameter request.
                    this.sendAck(ResponseCode.SUCCESS, PacketType.GW_GET_PARAM_DATA_CMD);
                    this.storeGwParamChunk(paramDataReplyCmd.getParamData());
                    return true;
                }
                // Data with no read in progress is ignored and not acked.
                return true;
            case AUTH_CHECK_CMD:
                // The check packet must arrive over an encrypted link and decrypt to the exact
                // text handshakecheck; either failure disconnects and returns false.
                if (!this.authenticator.isAuthenticated()) {
                    this.triggerDisconnect();
                    Logger2.logError(TAG, String.format("handleReceivedData: channel is expected to be encrypted but it is not -> disconnect"));
                    return false;
                } else if (!((AuthCheckCmd)response).getName().equals("handshakecheck")) {
                    Logger2.logError(TAG, String.format("handleReceivedData: data received over encryption is corrupt -> disconnect"));
                    this.triggerDisconnect();
                    return false;
                } else {
                    this.sendAck(ResponseCode.SUCCESS, PacketType.AUTH_CHECK_CMD);
                    return true;
                }
            case ECDH_PUBLIC_CMD:
                // Acks, then checks the peer key; a corrupt key ends with FAILURE. The new pair is
                // kept on lockContext for decrypting the association parameters, and its own
                // public key is sent back.
                EcdhPublicResponse ecdhRepsonse = (EcdhPublicResponse)response;
                sendAck(ResponseCode.SUCCESS, PacketType.ECDH_PUBLIC_CMD);
                EcdhKeyExchange ecdh = new EcdhKeyExchange();
                if (!ecdh.setPeerPublicKey(ecdhRepsonse.getPublicKey())) {
                    Logger2.logError(TAG, "Received Public key is currupt! Will attempt to disconnect.");
                    result = SessionResult.FAILURE;
                    triggerDisconnect();
                    return true;
                }
                lockContext.setSweEcdh(ecdh);
                try {
                    authenticator.sendCommand(lockContext, new EcdhPublicCmd(ecdh.encodePublicKey()));
                } catch (NotAuthenticatedException e) {
                    Logger2.logException(e, TAG, "");
                }
                break;
            case DET_TYPE_NAME_CMD:
                // Below protocol version 8 the packet is a DetectorNameCmd; from 8 on it is a
                // DetectorInfoCmd, which also carries the key type, stored as the detector side.
                if (this.lockContext.getProtocolVersion() < 8) {
                    DetectorNameCmd nameRsp = (DetectorNameCmd)response;
                    // A non-empty name is always stored; an empty one only when it matches the
                    // local name, ignoring case.
                    if (!nameRsp.getName().equalsIgnoreCase("") || nameRsp.getName().equalsIgnoreCase(lockContext.getLocalName())) {
                        lockContext.setDeviceName(nameRsp.getName());
                    }
                    lockContext.setDoorType(nameRsp.getDetectorType());
                } else {
                    DetectorInfoCmd rsp = (DetectorInfoCmd)response;
                    if (!rsp.getName().equalsIgnoreCase("") || rsp.getName().equalsIgnoreCase(lockContext.getLocalName())) {
                        lockContext.setDeviceName(rsp.getName());
                    }
                    lockContext.setDoorType(rsp.getDetectorType());
                    lockContext.setDetectorSide(rsp.getKeyType());
                }

                // Persists the updated device data before telling listeners.
                DatabaseHelper.getInstance().updateDetector(lockContext);
                EventBroadcaster.getInstance().sendAction("com.dalvora.sweblelocksystem.centrallib.action.DETECTOR_NAME_TYPE_UPDATED");
                break;
            default:
                if (super.handleResponse(response)) {
                    return true;
                }
                return false;
        }
        return true;
    }

    /**
     * Sends an ack with the given status for the given packet type; a NotAuthenticatedException is
     * only logged.
     */
    private void sendAck(ResponseCode code, PacketType codeIn) {
        try {
            this.authenticator.sendCommand(this.lockContext, new AckResponse(code, codeIn));
        } catch (NotAuthenticatedException e) {
            Logger2.logException(e, TAG, "");
        }

    }
    /**
     * Byte-array twin of sendPinHash, with the same null and hash-failure handling.
     */
    private void sendAssociatePinHash(byte[] pin){
        try {
            if (pin == null) {
                Logger2.logError(TAG, "associatePin is null, old Dx?");
                this.finishProcedure(SessionResult.NOT_ASSOCIATED);
                this.triggerDisconnect();
                return;
            }

            byte[] buffer = this.authenticator.hashPin(pin);
            if (buffer == null) {
                Logger2.logError(TAG, "Failed to generate hash");
                this.triggerDisconnect();
                return;
            }

            this.authenticator.sendCommand(this.lockContext, new AuthPinChallengeReplyCmd(buffer));
        } catch (NotAuthenticatedException e) {
            Logger2.logException(e, TAG, "");
        }
    }

    /**
     * Appends a chunk at offset receivedParamLength. If the total would pass expectedParamLength
     * the read is aborted and failure broadcast, leaving receivedParamLength at the overflowing
     * total. Example: expecting 300, chunks of 200 and 100 complete it; 200 then 150 reach 350 and
     * abort.
     */
    private void storeGwParamChunk(byte[] data) {
        Logger2.logDebug(TAG, "parseGottenGwParam with data size: " + data.length);
        int offset = this.receivedParamLength;
        int len = data.length + offset;
        if (len > this.expectedParamLength) {
            this.receivedParamLength = len;
            Logger2.logError(TAG, "Received " + this.receivedParamLength + " when only expecting " + this.expectedParamLength);
            this.gwParamType = null;
            this.broadcastServerAuth(false);
            return;
        }
        int ind = 0;

        // Copies data[ind] into paramBuffer[offset] until offset reaches len.
        for(int end = len; offset < end; ++ind) {
            this.paramBuffer[offset] = data[ind];
            ++offset;
        }

        this.receivedParamLength = len;
        Logger2.logDebug(TAG, "Has now received: " + this.receivedParamLength + " out of " + this.expectedParamLength);
        if (this.receivedParamLength == this.expectedParamLength) {
            this.onGwParamReceived(this.gwParamType, this.paramBuffer);
            // Set again after the follow-up request has been issued, so the value is -1 on both
            // paths, including the final one where requestGwParam sends nothing and resets no
            // counters.
            this.expectedParamLength = -1;
        }

    }

    /**
     * Hands the finished value to the parser, broadcasts its type code, then moves on to the next
     * parameter.
     */
    private void onGwParamReceived(GatewayParam type, byte[] data) {
        // Parameter values may hold secrets (PSK, HTTP password), so only their size is logged
        Logger2.logDebug(TAG, "Receieved data with length " + data.length + " for " + type);
        this.paramParser.parseParam(type, data);

        EventBroadcaster broadcaster = EventBroadcaster.getInstance();
        BroadcastIntent intent = broadcaster.createBroadcast("com.dalvora.sweblelocksystem.centrallib.action.ACTION_GW_PARAM_RECEIVED");
        intent.addInt("com.dalvora.sweblelocksystem.centrallib.action.EXTRA_GW_PARAM_TYPE", type.getCode());
        broadcaster.sendMessage(intent);
        this.advanceGwParamType();
    }

    /**
     * Fixed read order: SSID, PSK, HTTP_PASS, CONF_STATE, CONF_SSID, W_VER, then null, which ends
     * the read. Any other type, such as B_VER, is kept and requested again.
     */
    private void advanceGwParamType() {
        Logger2.logDebug(TAG, "getParams with previous gwParamType " + this.gwParamType);
        switch(this.gwParamType) {
            case GW_PARAM_SSID:
                this.gwParamType = GatewayParam.GW_PARAM_PSK;
                break;
            case GW_PARAM_PSK:
                this.gwParamType = GatewayParam.GW_PARAM_HTTP_PASS;
                break;
            case GW_PARAM_HTTP_PASS:
                this.gwParamType = GatewayParam.GW_PARAM_CONF_STATE;
                break;
            case GW_PARAM_CONF_STATE:
                this.gwParamType = GatewayParam.GW_PARAM_CONF_SSID;
                break;
            case GW_PARAM_CONF_SSID:
                this.gwParamType = GatewayParam.GW_PARAM_W_VER;
                break;
            case GW_PARAM_W_VER:
                this.gwParamType = null;
                break;
            default:
                break;
        }
        Logger2.logDebug(TAG, "getParams now has gwParamType " + this.gwParamType);
        this.requestGwParam(this.gwParamType);
    }
    /**
     * A null type ends the read: success and ready broadcasts go out and connState becomes
     * AUTHENTICATED. Otherwise both length counters are reset before the request so its replies
     * start a fresh buffer.
     */
    private void requestGwParam(GatewayParam type) {
        if (type == null) {
            Logger2.logDebug(TAG, "gwParamType is null, has finished getting all params!");
            this.broadcastServerAuth(true);
            this.broadcastReadyForCommands();
            this.connState = ConnectionState.AUTHENTICATED;
        } else {
            expectedParamLength = -1;
            receivedParamLength = 0;
            GetGwParamCmd cmd = new GetGwParamCmd(type);

            try {
                this.authenticator.sendCommand(this.lockContext, cmd);
            } catch (NotAuthenticatedException e) {
                Logger2.logException(e, TAG, "");
            }

        }
    }

    /**
     * Declared in the order advanceCfgStep walks, starting after NONE.
     */
    private enum ConfigStep{
        NONE,
        CA_CERT,
        NTP1,
        NTP2,
        URL,
        USERNAME,
        PASSWORD,
        GW_GSS,
        GW_GAS1,
        GW_GAS2,
        GW_GAS3,
        URL_2
    }

    /**
     * ENTER_MASTER_PIN and ENTER_ASSOCIATE_PIN gate PIN input, and DISCONNECTING changes which
     * result onAuthentication reports.
     */
    private enum ConnectionState {
        AUTHENTICATING,
        ENTER_MASTER_PIN,
        ENTER_ASSOCIATE_PIN,
        NO_AVAILABLE_ADMIN_KEYS,
        ASSOCIATION_PARAMETERS_RECEIVED,
        SENDING_GW_CONFIG,
        AUTHENTICATED,
        DISCONNECTING;


    }
}

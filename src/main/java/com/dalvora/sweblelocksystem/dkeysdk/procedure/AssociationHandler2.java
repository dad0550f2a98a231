/*
 * Drives the pairing of a lock device as a state machine that reacts to incoming command packets.
 * start() asks the authenticator to authenticate, and handleResponse then walks the exchange:
 * identification fixes the protocol version and broadcasts a PIN request, verify() stores the PIN
 * and requests a challenge, and the challenge is answered with the PIN hash. An ECDH public key
 * swap leaves a key agreement on the device context, which later decrypts the association
 * parameters into a DoorKey saved to the database and the shared session list. The state and
 * result fields decide how onAuthentication finishes the procedure once the link drops.
 */
package com.dalvora.sweblelocksystem.dkeysdk.procedure;

import com.dalvora.sweblelocksystem.dkeysdk.authentication.AuthenticationManager2;
import com.dalvora.sweblelocksystem.dkeysdk.authentication.AuthenticationManager2.AuthState;
import com.dalvora.sweblelocksystem.dkeysdk.authentication.NotAuthenticatedException;
import com.dalvora.sweblelocksystem.dkeysdk.command.AssociationParametersCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.AuthCheckCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.AuthPinChallengeCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.AuthPinChallengeReplyCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.DetectorInfoCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.DetectorNameCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.EcdhPublicCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.EcdhPublicResponse;
import com.dalvora.sweblelocksystem.dkeysdk.command.RequestChallengeCmd;
import com.dalvora.sweblelocksystem.dkeysdk.database.DatabaseHelper;
import com.dalvora.sweblelocksystem.dkeysdk.database.EventBroadcaster;
import com.dalvora.sweblelocksystem.dkeysdk.database.Logger2;
import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.DoorKey;
import com.dalvora.sweblelocksystem.dkeysdk.model.EcdhKeyExchange;
import com.dalvora.sweblelocksystem.dkeysdk.model.LockKey;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;
import com.dalvora.sweblelocksystem.dkeysdk.model.ResponseCode;
import com.dalvora.sweblelocksystem.dkeysdk.model.SweDevice;
import com.dalvora.sweblelocksystem.dkeysdk.b.response.AckResponse;
import com.dalvora.sweblelocksystem.dkeysdk.b.response.GetIdentificationResponse;

import java.util.List;

/**
 * Serves both as the procedure that consumes lock packets and as the Verifier that receives the
 * user's PIN; both paths meet through the pin, pinBytes and state fields.
 */
public class AssociationHandler2 extends Procedure implements Verifier {
    private static final String TAG;
    /**
     * List shared with the caller; a newly associated device is inserted at index 0 so it comes
     * first.
     */
    private List<SweDevice> sessions;
    /**
     * verify only accepts a PIN in ENTER_ASSOCIATE_PIN, and DISCONNECTING makes a
     * NOT_AUTHENTICATED callback finish with the stored result instead of FAILURE.
     */
    private State state = State.AUTHENTICATING;
    /**
     * Each verify call sets one of pin and pinBytes and clears the other, so the challenge handler
     * sends whichever PIN form was entered last.
     */
    private String pin;
    private byte pinBytes[];

    static {
        TAG = "n";
    }

    private enum State {
        AUTHENTICATING,
        ENTER_ASSOCIATE_PIN,
        ASSOCIATION_PARAMETERS_RECEIVED,
        DISCONNECTING,
    }

    public AssociationHandler2(AuthenticationManager2 authenticator, SweDevice lockContext2, List<SweDevice> sessions2) {
        super(TAG, authenticator, lockContext2, 60000);
        sessions = sessions2;
    }

    /**
     * Acknowledges a received packet type with a status; a NotAuthenticatedException is only
     * logged, so callers carry on as if the ack was sent.
     */
    private void sendAck(ResponseCode response, PacketType requestType) {
        try {
            authenticator.sendCommand(lockContext, new AckResponse(response, requestType));
        } catch (NotAuthenticatedException e) {
            Logger2.logException(e, TAG, "");
        }
    }

    /**
     * Hashes the byte PIN and answers the lock's challenge. Arrays shorter than 8 bytes end the
     * procedure as NOT_ASSOCIATED, and verify(byte[]) rejects more than 8, so only 8-byte PINs
     * reach the hash; a 6-byte array passes verify but stops here.
     */
    private void sendAssociatePinBytes(byte[] associatePin) {
        try {
            if (associatePin == null || associatePin.length < 8) {
                Logger2.logDebug(TAG, "associatePin is null, old Dx?");
                finishProcedure(SessionResult.NOT_ASSOCIATED);
                requestDisconnect();
                return;
            }

            byte[] hash = authenticator.hashPin(associatePin);

            // A failed hash disconnects without finishing, so the outcome is decided in
            // onAuthentication using whatever result already holds.
            if (hash == null) {
                Logger2.logDebug(TAG, "Failed to generate hash");
                requestDisconnect();
                return;
            }

            authenticator.sendCommand(lockContext, new AuthPinChallengeReplyCmd(hash));
        } catch (NotAuthenticatedException e) {
            Logger2.logException(e, TAG, "");
        }
    }

    /**
     * String variant of the challenge reply; its length limit of 8 characters is enforced earlier
     * in verify(String), not here.
     */
    private void sendAssociatePin(String associatePin) {
        try {
            if (associatePin == null) {
                Logger2.logDebug(TAG, "associatePin is null, old Dx?");
                finishProcedure(SessionResult.NOT_ASSOCIATED);
                requestDisconnect();
                return;
            }
            Logger2.logDebug(TAG, "Calculating hash for pin");
            byte[] hash = authenticator.hashPin(associatePin);

            if (hash == null) {
                Logger2.logDebug(TAG, "Failed to generate hash");
                requestDisconnect();
                return;
            }

            authenticator.sendCommand(lockContext, new AuthPinChallengeReplyCmd(hash));
        } catch (NotAuthenticatedException e) {
            Logger2.logException(e, TAG, "");
        }
    }

    private void restartAuthentication() {
        // Back in AUTHENTICATING, a NOT_AUTHENTICATED callback finishes the procedure as FAILURE.
        state = State.AUTHENTICATING;

        authenticator.startAuthentication(lockContext, false);
    }

    private void requestDisconnect() {
        // Every abort path goes through here; marking DISCONNECTING first makes the later
        // NOT_AUTHENTICATED callback report result, so callers set result before calling.
        state = State.DISCONNECTING;

        // Disconnect from lock
        authenticator.disconnect(lockContext, result);
    }

    @Override
    public void start(Listener listener) {
        super.start(listener);
        // Authentication is started only when the link is not authenticated; otherwise start()
        // sends nothing and waits for packets.
        if (authenticator.getAuthentication(lockContext) == AuthState.NOT_AUTHENTICATED) {
            restartAuthentication();
        } else {
            if (authenticator.getAuthentication(lockContext) == AuthState.AUTHENTICATED) {
            }
        }
    }

    @Override
    public void continueProcedure() {
        Logger2.logDebug(TAG, "Link setup unexpectedly performed");
    }

    @Override
    public void finishAfterTimeout() {
        // A timeout disconnects without changing result, so the procedure ends with whatever
        // result was set before.
        requestDisconnect();
    }

    @Override
    protected boolean canSendInOut() {
        return false;
    }

    private void sendChallenge(byte detectorId, long time) {
        try {
            authenticator.sendCommand(lockContext, new RequestChallengeCmd(detectorId, time));
        } catch (NotAuthenticatedException e) {
            Logger2.logException(e, TAG, "");
        }
    }

    @Override
    public boolean verify(String associatePin) {
        // A PIN is accepted only after a GET_IDENTIFICATION_CMD, ASSOCIATION_PIN_REQ_CMD or
        // AUTH_PIN_CHALLENGE_CMD moved the state; any rejection stops the whole procedure with
        // FAILURE, not just this attempt.
        if (state != State.ENTER_ASSOCIATE_PIN) {
            Logger2.logDebug(TAG, "associatePinEntry: wrong state " + state);
            stop(SessionResult.FAILURE);
            return false;
        }
        if (associatePin == null) {
            Logger2.logDebug(TAG, "associatePinEntry: PIN is null");
            stop(SessionResult.FAILURE);
            return false;

        }

        // Up to 8 characters pass, including an empty string; 9 or more fail.
        if (associatePin.length() > 8) {
            Logger2.logDebug(TAG, "associatePinEntry: PIN is not correct size");
            stop(SessionResult.FAILURE);
            return false;
        }
        // The PIN is not sent yet: it is hashed only when the lock answers this challenge request
        // with AUTH_PIN_CHALLENGE_CMD.
        pin = associatePin;
        pinBytes = null;
        sendChallenge((byte) 1, 4294967294L);
        Logger2.logDebug(TAG, "data Send request challenge");
        return true;
    }

    @Override
    public boolean verify(byte[] associatePin) {
        if (state != State.ENTER_ASSOCIATE_PIN) {
            Logger2.logDebug(TAG, "associatePinEntry: wrong state " + state);
            stop(SessionResult.FAILURE);
            return false;
        }
        if (associatePin == null) {
            Logger2.logDebug(TAG, "associatePinEntry: PIN is null");
            stop(SessionResult.FAILURE);
            return false;
        }

        // Up to 8 bytes pass here, but sendAssociatePinBytes later also requires at least 8.
        if (associatePin.length > 8) {
            Logger2.logDebug(TAG, "associatePinEntry: PIN is not correct size");
            stop(SessionResult.FAILURE);
            return false;
        }

        pinBytes = associatePin;
        pin = null;
        sendChallenge((byte) 1, 4294967294L);
        Logger2.logDebug(TAG, "data Send request challenge");
        return true;
    }

    @Override
    public void stop(SessionResult reason) {
        // result is written after super.stop and before requestDisconnect, because the disconnect
        // call and the later finishProcedure in onAuthentication both read it.
        super.stop(reason);

        // Update result
        this.result = reason;

        requestDisconnect();
    }

    @Override
    public void onStart2() {
        // onStart2 stops with STOPPED, so STOPPED is the result reported after the disconnect.
        stop(SessionResult.STOPPED);
    }

    @Override
    public void onAuthentication(AuthState state) {
        // NOT_AUTHENTICATED means the link ended: an expected disconnect reports result, any other
        // state reports FAILURE. Reaching AUTHENTICATED is answered with a disconnect.
        switch (state) {
            case NOT_AUTHENTICATED:
                if (this.state == State.DISCONNECTING) {
                    finishProcedure(result);
                } else {
                    finishProcedure(SessionResult.FAILURE);
                }
                break;
            case AUTHENTICATED:
                requestDisconnect();
                break;
            default:
                // Don't do anything...
                break;
        }
    }

    @Override
    public boolean handleResponse(CmdResponse response) {

        // Returns true when the packet was consumed and false to leave it unhandled, which
        // includes unknown types, acks to other requests and failed auth checks.
        switch (response.getResponse()) {
            case GET_IDENTIFICATION_CMD:
                // The lock is ready for a PIN; the broadcast tells listeners to collect one and
                // pass it to verify.
                state = State.ENTER_ASSOCIATE_PIN;
                Logger2.logDebug(TAG, " data Get identification rsp");
                EventBroadcaster.getInstance()
                        .sendAction("com.dalvora.sweblelocksystem.centrallib.action.ASSOCIATION_PIN_REQUESTED");
                break;
            case GET_IDENTIFICATION_RSP:
                GetIdentificationResponse identificationResponse = (GetIdentificationResponse) response;
                // Protocol version is capped at 27
                if (27 < identificationResponse.getProtocolVersion()) {
                    lockContext.setProtocolVersion(27);
                } else {
                    lockContext.setProtocolVersion(identificationResponse.getProtocolVersion());
                }
                Logger2.logDebug(TAG, String.format("***********PROTOCOL_VERSION %d", lockContext.getProtocolVersion()));
                Logger2.logDebug(TAG, String.format("********PROTOCOL_VERSION %d", lockContext.getProtocolVersion()));
                break;
            case ASSOCIATION_PIN_REQ_CMD:
                state = State.ENTER_ASSOCIATE_PIN;
                sendAck(ResponseCode.SUCCESS, PacketType.ASSOCIATION_PIN_REQ_CMD);
                break;
            case ASSOCIATION_PARAMETERS_CMD:
                AssociationParametersCmd parameters = (AssociationParametersCmd) response;
                state = State.ASSOCIATION_PARAMETERS_RECEIVED;
                // Decrypts with the key agreement stored by the ECDH_PUBLIC_CMD branch; a null key
                // means the parameters could not be decrypted and the procedure fails.
                LockKey secretKey = parameters.decryptResponse(lockContext.getSweEcdh());
                if (secretKey == null) {
                    Logger2.logDebug(TAG, "Was not able to decrypt the SK. ECDH negotiation must have gone bad. Disconnecting.");
                    result = SessionResult.FAILURE;
                    requestDisconnect();
                    break;
                }
                lockContext.setKey(new DoorKey(parameters.getSessionId(), secretKey));
                // The ECDH state is dropped once the DoorKey holds the session id and secret.
                lockContext.setSweEcdh(null);
                lockContext.setAssociated(true);
                DatabaseHelper.getInstance().insertDetector(lockContext);
                lockContext.setRssi(0);
                sessions.add(0, lockContext);
                sendAck(ResponseCode.SUCCESS, PacketType.ASSOCIATION_PARAMETERS_CMD);

                // The state becomes DISCONNECTING without a disconnect call, so when the link
                // later drops, onAuthentication finishes with result instead of FAILURE.
                state = State.DISCONNECTING;
                break;
            case NO_AVAILABLE_KEYS_CMD:
                sendAck(ResponseCode.SUCCESS, PacketType.NO_AVAILABLE_KEYS_CMD);
                // The ack is sent before finishing so the lock receives it even though the
                // procedure ends as NO_KEYS_AVAILABLE.
                finishProcedure(SessionResult.NO_KEYS_AVAILABLE);
                break;
            case ACK_RSP:
                AckResponse ack =
                        (AckResponse) response;

                // Only acks to the pin reply are consumed. WRONG_PIN is announced, SUCCESS enables
                // encryption, and any other status is ignored.
                if (ack.getRequestType() == PacketType.AUTH_PIN_CHALLENGE_REPLAY_CMD) {
                    if (ack.getStatus() == ResponseCode.WRONG_PIN) {
                        EventBroadcaster.getInstance()
                                .sendAction("com.dalvora.sweblelocksystem.centrallib.action.WRONG_ASSOCIATION_PIN");
                    } else if (ack.getStatus() == ResponseCode.SUCCESS) {
                        authenticator.enableEncryption(lockContext);
                    }
                } else {
                    return false;
                }
                break;
            case DET_TYPE_NAME_CMD:
                // Below version 8 the packet is read as a DetectorNameCmd, otherwise as a
                // DetectorInfoCmd, so GET_IDENTIFICATION_RSP must have set the version first. An
                // empty name keeps the existing device name.
                if (lockContext.getProtocolVersion() < 8) {
                    DetectorNameCmd nameResponse = (DetectorNameCmd) response;
                    if (!nameResponse.getName().equalsIgnoreCase("")) {
                        lockContext.setDeviceName(nameResponse.getName());
                    }

                    lockContext.setDoorType(nameResponse.getDetectorType());
                } else {
                    Logger2.logDebug(TAG, "DET_TYPE_NAME_CMD!");
                    DetectorInfoCmd info = (DetectorInfoCmd) response;
                    if (!info.getName().equalsIgnoreCase("")) {
                        lockContext.setDeviceName(info.getName());
                    }
                    lockContext.setKeyFeatures(info.getAccessLevel());
                    // Simple mode turns on RSSI detection on the device and sets simple mode on
                    // this procedure.
                    if (info.getAccessLevel().isSimpleMode()) {
                        lockContext.setRssiDetectionEnabled(true);
                        setSimpleMode(true);
                    }
                    lockContext.setDoorType(info.getDetectorType());
                    lockContext.setDetectorSide(info.getKeyType());
                }
                // The stored detector is updated in both packet layouts before listeners are told
                // of the change.
                DatabaseHelper.getInstance().updateDetector(lockContext);
                EventBroadcaster.getInstance()
                        .sendAction("com.dalvora.sweblelocksystem.centrallib.action.DETECTOR_NAME_TYPE_UPDATED");
                break;
            case ECDH_PUBLIC_CMD:
                EcdhPublicResponse ecdhPublicResponse = (EcdhPublicResponse) response;
                // The ack goes out before the key is checked; a key rejected by setPeerPublicKey
                // then sets FAILURE and disconnects.
                sendAck(ResponseCode.SUCCESS, PacketType.ECDH_PUBLIC_CMD);
                EcdhKeyExchange subject = new EcdhKeyExchange();
                if (!subject.setPeerPublicKey(ecdhPublicResponse.getPublicKey())) {
                    Logger2.logDebug(TAG, "Received Public key is currupt! Will attempt to disconnect.");
                    result = SessionResult.FAILURE;
                    requestDisconnect();
                    break;
                }

                // The key agreement is stored before our public key is sent, so the
                // ASSOCIATION_PARAMETERS_CMD branch can decrypt with it.
                lockContext.setSweEcdh(subject);
                try {
                    authenticator.sendCommand(lockContext, new EcdhPublicCmd(subject.encodePublicKey()));
                } catch (NotAuthenticatedException e) {
                    Logger2.logException(e, TAG, "");
                }
                break;
            case AUTH_PIN_CHALLENGE_CMD:
                AuthPinChallengeCmd authPinChallengeCmd = (AuthPinChallengeCmd) response;
                // The challenge becomes the encryption IV; if no PIN has been entered yet, only
                // the ack is sent and the state lets verify accept one.
                authenticator.setEncryptionIv(authPinChallengeCmd.getChallenge());
                state = State.ENTER_ASSOCIATE_PIN;

                sendAck(ResponseCode.SUCCESS, PacketType.AUTH_PIN_CHALLENGE_CMD);

                if (pin != null) {
                    sendAssociatePin(pin);
                } else if (pinBytes != null) {
                    sendAssociatePinBytes(pinBytes);
                }
                break;
            case AUTH_CHECK_CMD: {
                // The check must arrive over an encrypted channel, and a name of "handshakecheck"
                // shows the data was decrypted correctly; either failure disconnects.
                if (!authenticator.isAuthenticated()) {
                    requestDisconnect();  // Close connection
                    Logger2.logDebug(TAG, String.format("handleReceivedData: channel is expected to be encrypted but it is not -> disconnect"));
                    return false;
                }

                AuthCheckCmd packet = (AuthCheckCmd) response;
                if (!packet.getName().equals("handshakecheck")) {
                    Logger2.logDebug(TAG, String.format("handleReceivedData: data received over encryption is corrupt -> disconnect"));
                    requestDisconnect();  // Close connection
                    return false;
                }

                //If okay, send ack
                sendAck(ResponseCode.SUCCESS, PacketType.AUTH_CHECK_CMD);
                break;
            }
            default:
                return false;
        }

        return true;
    }

    @Override
    public void onFinish() {

    }
}

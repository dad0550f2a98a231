/*
 * Runs the app side of associating with a lock over an authenticated link. start begins
 * authentication, and then handleResponse reacts to each command from the lock: it moves a private
 * state machine forward, sends acks, and broadcasts actions that ask the user for an association
 * or master PIN. A PIN comes back through verify or accepts, which store or send it, and the
 * challenge handler hashes and sends the stored PIN. An ECDH exchange gives the secret used to
 * decrypt the session key, after which the lock is saved and put at the front of the caller's
 * list. Most exits go through disconnect, and onAuthentication then finishes the procedure.
 */
package com.dalvora.sweblelocksystem.dkeysdk.procedure;

import com.dalvora.sweblelocksystem.dkeysdk.authentication.AuthenticationManager2;
import com.dalvora.sweblelocksystem.dkeysdk.authentication.NotAuthenticatedException;
import com.dalvora.sweblelocksystem.dkeysdk.command.AssociationParametersCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.AuthCheckCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.AuthPinChallengeCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.AuthPinChallengeReplyCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.DetectorInfoCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.DetectorNameCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.EcdhPublicCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.EcdhPublicResponse;
import com.dalvora.sweblelocksystem.dkeysdk.command.MasterPinReplyCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.RequestChallengeCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.SetBoughtKeysExtCmd;
import com.dalvora.sweblelocksystem.dkeysdk.database.DatabaseHelper;
import com.dalvora.sweblelocksystem.dkeysdk.database.EventBroadcaster;
import com.dalvora.sweblelocksystem.dkeysdk.database.Logger2;
import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.SweDevice;
import com.dalvora.sweblelocksystem.dkeysdk.model.DoorKey;
import com.dalvora.sweblelocksystem.dkeysdk.model.EcdhKeyExchange;
import com.dalvora.sweblelocksystem.dkeysdk.model.LockKey;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;
import com.dalvora.sweblelocksystem.dkeysdk.model.ResponseCode;
import com.dalvora.sweblelocksystem.dkeysdk.b.response.AckResponse;

import java.util.List;

/**
 * Handle the process of associating with a detector
 */
public class AssociationHandler extends Procedure implements
        Acceptor, Verifier, DoneListener {

    /**
     * Log tag, also passed to the base Procedure constructor.
     */
    private static final String TAG = "a";

    /* Internal state */
    private AssociationState state = AssociationState.AUTHENTICATING;
    /**
     * List supplied by the caller. A newly associated lock is inserted at index 0, so the caller's
     * list is changed in place and must allow adds.
     */
    private List<SweDevice> keys;


    /**
     * At most one of these two is set after a verify call, because each overload clears the other.
     * The challenge handler sends whichever was entered last.
     */
    private String associatePin;
    private byte[] associatePinBytes;

    public AssociationHandler(AuthenticationManager2 dbHelper, SweDevice lockContext,List<SweDevice> keyList) {
        super(TAG, dbHelper, lockContext, 60 * 1000);
        keys = keyList;
    }

    /** {@inheritDoc} */
    @Override
    protected boolean canSendInOut() {
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public void start(Procedure.Listener listener) {
        super.start(listener);

        // Only NOT_AUTHENTICATED starts authentication here. In any other state the procedure
        // waits for callbacks.
        if (authenticator.getAuthentication(lockContext) == AuthenticationManager2.AuthState.NOT_AUTHENTICATED) {
            restartAuthentication();
        } else if (authenticator.getAuthentication(lockContext) == AuthenticationManager2.AuthState.AUTHENTICATED) {
            // Already authenticated, nothing further to do here
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stop(SessionResult result) {
        super.stop(result);
        // The field is assigned again after super.stop so that disconnect passes this result on,
        // and the later NOT_AUTHENTICATED callback finishes with it.
        this.result = result; // Overwrites result of super class.
        disconnect();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void continueProcedure() {
        // Receiving this call is not expected in this procedure, so it is only logged.
        Logger2.logDebug(TAG, "Link setup unexpectedly performed");
    }

    /** {@inheritDoc} */
    @Override
    public void finishAfterTimeout() {

        // A timeout only requests a disconnect with the current result. Finishing happens when
        // onAuthentication reports NOT_AUTHENTICATED.
        disconnect();
    }

    /** {@inheritDoc} */
    @Override
    public boolean verify(String pin) {
        // The state must be ENTER_ASSOCIATE_PIN, which is set by GET_IDENTIFICATION_CMD,
        // ASSOCIATION_PIN_REQ_CMD or AUTH_PIN_CHALLENGE_CMD. Any rejection here stops the whole
        // procedure with FAILURE, unlike accepts, which only returns false.
        if (state != AssociationState.ENTER_ASSOCIATE_PIN) {
            Logger2.logDebug(TAG, "associatePinEntry: wrong state " + state);
            stop(SessionResult.FAILURE);
            return false;
        }

        if (pin == null) {
            Logger2.logDebug(TAG, "associatePinEntry: PIN is null");
            stop(SessionResult.FAILURE);
            return false;
        }

        // Only an upper bound is checked. For example "12345678" passes and "123456789" is
        // rejected, and an empty string passes.
        if (pin.length() > 8) {
            Logger2.logDebug(TAG, "associatePinEntry: PIN is not correct size");
            stop(SessionResult.FAILURE);
            return false;
        }

        associatePin = pin;
        associatePinBytes = null;
        // The PIN is not sent here. The lock answers this request with AUTH_PIN_CHALLENGE_CMD, and
        // handleResponse then hashes and sends the stored PIN.
        sendAuthRequest((byte) 0x01, 0xFFFFFFFEL);
        Logger2.logDebug(TAG, "data Send request challenge");

        return true;
    }

    @Override
    public boolean verify(byte[] pin) {
        if (state != AssociationState.ENTER_ASSOCIATE_PIN) {
            Logger2.logDebug(TAG, "associatePinEntry: wrong state " + state);
            stop(SessionResult.FAILURE);
            return false;
        }

        if (pin == null) {
            Logger2.logDebug(TAG, "associatePinEntry: PIN is null");
            stop(SessionResult.FAILURE);
            return false;
        }

        // For this overload the limit counts bytes rather than characters.
        if (pin.length > 8) {
            Logger2.logDebug(TAG, "associatePinEntry: PIN is not correct size");
            stop(SessionResult.FAILURE);
            return false;
        }

        // The array reference is kept as given. The PIN is hashed only when the challenge arrives.
        associatePinBytes = pin;
        associatePin = null;
        sendAuthRequest((byte) 0x01, 0xFFFFFFFEL);
        Logger2.logDebug(TAG, "data Send request challenge");

        return true;
    }

    @Override
    public boolean accepts(String pin) {
        // Rejections here only return false and do not stop the procedure, so the master PIN can
        // be entered again.
        if (state != AssociationState.ENTER_MASTER_PIN) {
            Logger2.logDebug(TAG, "masterPinEntry: wrong state " + state);
            return false;
        }

        if (pin == null) {
            Logger2.logDebug(TAG, "masterPinEntry: PIN is null");
            return false;
        }

        if (pin.length() > 8) {
            Logger2.logDebug(TAG, "masterPinEntry: PIN is not correct size");
            return false;
        }

        // The PIN string goes straight into MasterPinReplyCmd without the hashing used for the
        // association PIN.
        sendMasterPin(pin);
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public void onDone() {

        // Acts only in NO_AVAILABLE_ADMIN_KEYS. A bought-key count of zero or less sends nothing.
        if (state != AssociationState.NO_AVAILABLE_ADMIN_KEYS) {
            Logger2.logDebug(TAG, "setBoughtKeys: wrong state " + state);
            return;
        }

        if (lockContext.getBoughtKeys() > 0) {
            sendBoughtKeys();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onStart2() {
        // Stopping goes through stop, which sets STOPPED as the result and requests a disconnect.
        stop(SessionResult.STOPPED);
    }

    private void disconnect() {

        // DISCONNECTING is set before the disconnect is requested so that the later
        // NOT_AUTHENTICATED callback finishes with the stored result instead of FAILURE.
        state = AssociationState.DISCONNECTING;
        // The stored result travels with the disconnect request, and onAuthentication uses it once
        // NOT_AUTHENTICATED arrives.
        authenticator.disconnect(lockContext,result);
    }

    private void restartAuthentication() {
        // The state is reset before authentication starts, so any callbacks see AUTHENTICATING.
        state = AssociationState.AUTHENTICATING;
        authenticator.startAuthentication(lockContext, false);
    }

    /* Message Sending */
    private void sendAuthRequest(byte keyType, long serialNumber) {
        try {
            // PROCESSING_START is broadcast before the request. The matching PROCESSING_STOP is
            // sent only when NOT_AUTHENTICATED arrives in DISCONNECTING.
            EventBroadcaster.getInstance().sendAction("com.dalvora.sweblelocksystem.centrallib.action.PROCESSING_START");
            authenticator.sendCommand(lockContext, new RequestChallengeCmd(keyType, serialNumber));
        } catch (NotAuthenticatedException e) {
            // A NotAuthenticatedException is only logged. The procedure keeps waiting for a
            // callback or for its timeout.
            Logger2.logException(e, TAG, "");
        }
    }

    private void sendAck(ResponseCode status, PacketType requestType) {
        try {
            authenticator.sendCommand(lockContext, new AckResponse(status, requestType));
        } catch (NotAuthenticatedException e) {
            Logger2.logException(e, TAG, "");
        }
    }

    /**
     * Hash the pin with the challenge and send the result
     */
    private void sendHashedPin(byte[] pin) {
        // A missing PIN ends the procedure with NOT_ASSOCIATED before the disconnect is requested.
        // A hash failure only disconnects, keeping the current result.
        try {
            if (pin == null) {
                Logger2.logDebug(TAG, "associatePin is null, old Dx?");
                finishProcedure(SessionResult.NOT_ASSOCIATED);
                disconnect();
                return;
            }

            // The challenge was already passed to setEncryptionIv by the AUTH_PIN_CHALLENGE_CMD
            // handler before this call.
            byte[] hashedPin = authenticator.hashPin(pin);

            if (hashedPin == null) {
                Logger2.logDebug(TAG, "Failed to generate hash");
                disconnect();
                return;
            }
            authenticator.sendCommand(lockContext, new AuthPinChallengeReplyCmd(hashedPin));
        } catch (NotAuthenticatedException e) {
            Logger2.logException(e, TAG, "");
        }

    }

    /**
     * Hash the pin with the challenge and send the result
     */
    private void sendPin(String pin) {
        // Same steps as sendHashedPin, but uses the String overload of hashPin.
        try {
            if (pin == null) {
                Logger2.logDebug(TAG, "associatePin is null, old Dx?");
                finishProcedure(SessionResult.NOT_ASSOCIATED);
                disconnect();
                return;
            }

            byte[] hashedPin = authenticator.hashPin(pin);

            if (hashedPin == null) {
                Logger2.logDebug(TAG, "Failed to generate hash");
                disconnect();
                return;
            }

            authenticator.sendCommand(lockContext, new AuthPinChallengeReplyCmd(hashedPin));
        } catch (NotAuthenticatedException e) {
            Logger2.logException(e, TAG, "");
        }

    }

    private void sendMasterPin(String pin) {
        try {
            authenticator.sendCommand(lockContext, new MasterPinReplyCmd(pin));
        } catch (NotAuthenticatedException e) {
            Logger2.logException(e, TAG, "");
        }
    }
    private void sendBoughtKeys() {

        try {
            EventBroadcaster.getInstance().sendAction("com.dalvora.sweblelocksystem.centrallib.action.PROCESSING_START");
            // Both the bought-key count and its extended value are read from the lock at send
            // time.
            authenticator.sendCommand(lockContext, new SetBoughtKeysExtCmd(lockContext.getBoughtKeys(),lockContext.getBoughtKeysExt()));
        } catch (NotAuthenticatedException e) {
            Logger2.logException(e, TAG, "");
        }

    }


    @Override
    public void onAuthentication(AuthenticationManager2.AuthState state) {

        // The parameter shadows the field, so this.state below refers to the association state.
        switch (state) {
            case NOT_AUTHENTICATED:
                // For example, after a decrypt failure, result is FAILURE and disconnect sets
                // DISCONNECTING, so the procedure finishes with FAILURE. An unrequested drop of
                // the link also finishes with FAILURE.
                if (this.state == AssociationState.DISCONNECTING) {
                    EventBroadcaster.getInstance().sendAction("com.dalvora.sweblelocksystem.centrallib.action.PROCESSING_STOP");
                    finishProcedure(result);
                 } else {
                    finishProcedure(SessionResult.FAILURE);
                }
                break;
            case AUTHENTICATED:
                // Reaching AUTHENTICATED here ends the session: a disconnect is requested with the
                // current result.
                disconnect();
                break;
        }
    }

    /**
     * Handle the possible messages sent from the detector.
     *
     * @param mItem
     *            - command sent from detector
     * @return true if used, false if discarded.
     */
    @Override
    public boolean handleResponse(CmdResponse mItem) {

        // Returning false tells the caller the message was not consumed by this procedure.
        switch (mItem.getResponse()) {
            case GET_IDENTIFICATION_CMD: {

                Logger2.logDebug(TAG, "GET_IDENTIFICATION_CMD");
                // Unlike the other request commands, no ack is sent for this one. It only asks the
                // user for the association PIN.
                state = AssociationState.ENTER_ASSOCIATE_PIN;

                Logger2.logDebug(TAG, " data Get identification rsp");
                EventBroadcaster.getInstance().sendAction("com.dalvora.sweblelocksystem.centrallib.action.ASSOCIATION_PIN_REQUESTED");
                return true;
            }

            case MASTER_PIN_REQ_CMD: {

                state = AssociationState.ENTER_MASTER_PIN;
                sendAck(ResponseCode.SUCCESS, PacketType.MASTER_PIN_REQ_CMD);
                EventBroadcaster.getInstance().sendAction("com.dalvora.sweblelocksystem.centrallib.action.MASTER_PIN_REQUESTED");
                return true;
            }

            case ASSOCIATION_PIN_REQ_CMD: {

                state = AssociationState.ENTER_ASSOCIATE_PIN;
                sendAck(ResponseCode.SUCCESS, PacketType.ASSOCIATION_PIN_REQ_CMD);
                return true;
            }
            case ASSOCIATION_PARAMETERS_CMD: {

                AssociationParametersCmd message = (AssociationParametersCmd) mItem;
                state = AssociationState.ASSOCIATION_PARAMETERS_RECEIVED;

                // decrypt the given session key
                LockKey key = message.decryptResponse(lockContext.getSweEcdh());
                // Decryption uses the ECDH exchange stored by the ECDH_PUBLIC_CMD handler. A null
                // key ends the session with FAILURE.
                if (key == null) {
                    Logger2.logDebug(TAG,"Was not able to decrypt the SK. ECDH negotiation must have gone bad. Disconnecting.");
                    result = SessionResult.FAILURE;
                    disconnect();
                    return true;
                }

                // The session key is stored and the ECDH object cleared before the lock is marked
                // associated and saved to the database. The lock then goes to the front of the
                // shared list.
                lockContext.setKey(new DoorKey(message.getSessionId(),key));
                lockContext.setSweEcdh(null);
                lockContext.setAssociated(true);
                DatabaseHelper.getInstance().insertDetector(lockContext);
                lockContext.setRssi(0);
                keys.add(0, lockContext);
                sendAck(ResponseCode.SUCCESS, PacketType.ASSOCIATION_PARAMETERS_CMD);
                // The state is set directly, without calling disconnect, so that when the lock
                // drops the link, NOT_AUTHENTICATED finishes with the stored result rather than
                // FAILURE.
                state = AssociationState.DISCONNECTING;
                return true;
            }

            case NO_AVAILABLE_KEYS_CMD: {
                sendAck(ResponseCode.SUCCESS, PacketType.NO_AVAILABLE_KEYS_CMD);
                // Finishes at once with NO_KEYS_AVAILABLE and does not request a disconnect.
                finishProcedure(SessionResult.NO_KEYS_AVAILABLE);
                return true;
            }

            case ACK_RSP: {
                AckResponse message = (AckResponse) mItem;
                // Result of the reply to the PIN challenge
                if (message.getRequestType() == PacketType.AUTH_PIN_CHALLENGE_REPLAY_CMD) {

                    if (message.getStatus() == ResponseCode.WRONG_PIN) {

                        // After a wrong PIN the state stays ENTER_ASSOCIATE_PIN, so verify can be
                        // called again.
                        EventBroadcaster.getInstance().sendAction("com.dalvora.sweblelocksystem.centrallib.action.WRONG_ASSOCIATION_PIN");

                    } else if (message.getStatus() == ResponseCode.SUCCESS) {

                        // Only SUCCESS enables encryption. Statuses other than WRONG_PIN are
                        // consumed without any action.
                        authenticator.enableEncryption(lockContext);

                    }

                } else {
                    return false;
                }
                return true;
            }

            case DET_TYPE_NAME_CMD: {

                DetectorNameCmd message;
                // The same response type carries DetectorNameCmd below protocol version 8 and
                // DetectorInfoCmd from version 8 on.
                if(lockContext.getProtocolVersion() < 8) {
                    message = (DetectorNameCmd) mItem;
                    // The name is copied when it is non-empty, or when it equals the current name
                    // ignoring case. For example, with "Front" stored, "" is ignored and "back"
                    // replaces it.
                    if (!message.getName().equalsIgnoreCase("") || message.getName().equalsIgnoreCase(lockContext.getDeviceName())) {
                        lockContext.setDeviceName(message.getName());
                    }

                    lockContext.setDoorType(message.getDetectorType());
                } else {
                    DetectorInfoCmd detectorInfoCmd = (DetectorInfoCmd) mItem;
                    if (!detectorInfoCmd.getName().equalsIgnoreCase("") || detectorInfoCmd.getName().equalsIgnoreCase(lockContext.getDeviceName())) {
                        lockContext.setDeviceName(detectorInfoCmd.getName());
                    }

                    lockContext.setDoorType(detectorInfoCmd.getDetectorType());
                    // Only the newer message carries an access level, which is stored as the key
                    // features.
                    lockContext.setKeyFeatures(detectorInfoCmd.getAccessLevel());
                }

                DatabaseHelper.getInstance().updateDetector(lockContext);
                EventBroadcaster.getInstance().sendAction("com.dalvora.sweblelocksystem.centrallib.action.DETECTOR_NAME_TYPE_UPDATED");
                return true;
            }
            case AUTH_PIN_CHALLENGE_CMD: {

                AuthPinChallengeCmd message = (AuthPinChallengeCmd) mItem;
                // The challenge is stored as the IV before any PIN is hashed, because hashPin runs
                // after this.
                authenticator.setEncryptionIv(message.getChallenge());
                state = AssociationState.ENTER_ASSOCIATE_PIN;
                sendAck(ResponseCode.SUCCESS, PacketType.AUTH_PIN_CHALLENGE_CMD);

                // The pin is already entered, send it right
                // away
                if (associatePin != null) {
                    sendPin(associatePin);
                } else if (associatePinBytes != null) {
                    sendHashedPin(associatePinBytes);
                }

                return true;
            }
            case ECDH_PUBLIC_CMD: {

                EcdhPublicResponse ecdhMsg = (EcdhPublicResponse) mItem;
                sendAck(ResponseCode.SUCCESS, PacketType.ECDH_PUBLIC_CMD);

                // create a fresh key exchange for the received public key
                EcdhKeyExchange ecdh = new EcdhKeyExchange();

                // if the received public data was corrupted
                if (!ecdh.setPeerPublicKey(ecdhMsg.getPublicKey())) {
                    Logger2.logDebug(TAG,"Received Public key is currupt! Will attempt to disconnect.");
                    result = SessionResult.FAILURE;
                    disconnect();
                    return true;
                }

                // Kept on the lock so that ASSOCIATION_PARAMETERS_CMD can decrypt the session key.
                // It is cleared after that succeeds.
                lockContext.setSweEcdh(ecdh);

                try {
                    authenticator.sendCommand(lockContext, new EcdhPublicCmd(ecdh.encodePublicKey()));
                } catch (NotAuthenticatedException e) {
                    Logger2.logException(e, TAG, "");
                }
                return true;
            }

            case AUTH_CHECK_CMD: {
                // This check needs an encrypted channel. Without one the link is dropped and the
                // message is reported as unconsumed.
                if (!authenticator.isAuthenticated()) {
                    disconnect();
                    Logger2.logDebug(TAG, String.format("handleReceivedData: channel is expected to be encrypted but it is not -> disconnect"));
                    return false;
                }

                AuthCheckCmd message = (AuthCheckCmd) mItem;

                // The decrypted name must match "handshakecheck" exactly, case included. Otherwise
                // the link is dropped.
                if (!message.getName().equals("handshakecheck")) {
                    Logger2.logDebug(TAG, String.format("handleReceivedData: data received over encryption is corrupt -> disconnect"));
                    disconnect();
                    return false;
                }
                sendAck(ResponseCode.SUCCESS, PacketType.AUTH_CHECK_CMD);
                return true;
            }
            default: {
                return false;
            }
        }

    }

    /**
     * States of the association. onAuthentication checks only DISCONNECTING, and onDone acts only
     * in NO_AVAILABLE_ADMIN_KEYS.
     */
    private enum AssociationState {
        AUTHENTICATING,
        ENTER_MASTER_PIN,
        ENTER_ASSOCIATE_PIN,
        NO_AVAILABLE_ADMIN_KEYS,
        ASSOCIATION_PARAMETERS_RECEIVED,
        DISCONNECTING
    }

    /** {@inheritDoc} */
    @Override
    public void onFinish() {
    }

}

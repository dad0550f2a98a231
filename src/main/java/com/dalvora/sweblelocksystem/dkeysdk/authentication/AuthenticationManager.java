/*
 * Runs the phone side of a BLE lock session: it connects, answers the lock's authentication
 * challenge, turns on encrypted framing, and then routes parsed packets from the lock to an
 * AuthenticationListener. Control starts in startAuthentication, which connects or, if already
 * connected, sends a four-byte random packet. The lock's challenge comes back through the
 * BleConfig callback, where handleAuthChallenge either hashes the IV with the lock's key at once
 * or, for lock-on-leave devices, broadcasts a key request and waits for setSessionKeys. Key, IV,
 * cipher, encryption flag and segmenting fields are single instance fields shared by every session
 * in the list, and a DISCONNECTED event for any session clears them. Outgoing bytes pass through
 * sendData, which adds a CRC and encrypts once encryption is on, while long commands are split
 * into segments sent one per ACK.
 */
package com.dalvora.sweblelocksystem.dkeysdk.authentication;

import com.dalvora.sweblelocksystem.dkeysdk.ble.BleConfig;
import com.dalvora.sweblelocksystem.dkeysdk.ble.BleConnectionManager;
import com.dalvora.sweblelocksystem.dkeysdk.ble.ConnectionState;
import com.dalvora.sweblelocksystem.dkeysdk.ble.PeripheralNotFoundException;
import com.dalvora.sweblelocksystem.dkeysdk.b.response.AckResponse;
import com.dalvora.sweblelocksystem.dkeysdk.b.response.GetIdentificationResponse;
import com.dalvora.sweblelocksystem.dkeysdk.command.AssociationParametersCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.AuthChallengeAcceptedCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.AuthChallengeCmd;
import com.dalvora.sweblelocksystem.dkeysdk.database.CryptoHelper;
import com.dalvora.sweblelocksystem.dkeysdk.database.EventBroadcaster;
import com.dalvora.sweblelocksystem.dkeysdk.database.Logger2;
import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.LockUtils2;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketCodec;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;
import com.dalvora.sweblelocksystem.dkeysdk.model.ResponseCode;
import com.dalvora.sweblelocksystem.dkeysdk.model.SweDevice;
import com.dalvora.sweblelocksystem.dkeysdk.procedure.AssociationHandler;
import com.dalvora.sweblelocksystem.dkeysdk.procedure.AssociationHandler2;
import com.dalvora.sweblelocksystem.dkeysdk.procedure.GatewayController;
import com.dalvora.sweblelocksystem.dkeysdk.procedure.SessionResult;

import java.security.SecureRandom;
import java.util.ArrayList;

/**
 * Keeps one AuthenticationSession per lock in a list, but only one cipher and one segmenting
 * buffer, so at most one connection can be encrypted or segmented at a time.
 */
public class AuthenticationManager implements AuthenticationManager2 {

	private static final String TAG = AuthenticationManager.class.getSimpleName();

    private AuthenticationListener listener = null;
    /**
     * Sessions are looked up by linear scan, either by SweDevice equality or by BLE address; the
     * first match wins. An entry is removed only on a DISCONNECTED event.
     */
    private ArrayList<AuthenticationSession> devices;
    private BleConnectionManager bleManager;
    /**
     * Key for the non-session cipher. handleAuthChallenge sets it from the lock's secret key, and
     * either hashPin overload sets it from a padded PIN.
     */
    private byte[] deviceKey;
    /**
     * Challenge bytes from the lock whose last four bytes are overwritten with randomBytes. Code
     * that copies it into the 16-byte sessionKey assumes it is at most 16 bytes long.
     */
    private byte[] encryptionIv;
	/**
	 * Zero-padded 16-byte copy of encryptionIv, made whenever a cipher is built. It is handed to
	 * AssociationParametersCmd as its nonce.
	 */
	private byte[] sessionKey;

	/**
	 * The four random bytes sent by triggerAuthentication. They stay set across connections and
	 * are later written, in reverse order, over the tail of every IV received.
	 */
	private byte[] randomBytes;
	/**
	 * Maximum bytes per outgoing write: 20 for plain writes, reset by startAuthentication, and 16
	 * once enableEncryption runs, because one encrypted block carries 16 payload bytes.
	 */
	private int segmentSize = 20;
	private CryptoHelper cipher;
    /**
     * Turned on by enableEncryption and off only by a DISCONNECTED event. It also serves as the
     * answer to isAuthenticated.
     */
    private boolean encryptionEnabled = false;

    /**
     * Remaining long command being segmented. It is non-null only while segments are still owed,
     * and it is cleared after the final segment or when a disconnect interrupts sending.
     */
    private byte[] pendingData;
    /**
     * Index of the next byte of pendingData to send. It starts at 2, so index 1 is never copied
     * into a segment, and it is 0 when no segmented send is in progress.
     */
    private int segmentOffset;
    /**
     * Session that received a lock-on-leave challenge. setSessionKeys dereferences it, so it must
     * be set before that call.
     */
    private AuthenticationSession authenticatingDevice = null;

	/**
	 * The bleCallback field initializer runs before this constructor body, so the callback passed
	 * to BleConnectionManager.initialize is already built.
	 */
	public AuthenticationManager(AuthenticationListener authListener) {
        listener = authListener;
        devices = new ArrayList<>();
		BleConnectionManager bleMgr = BleConnectionManager.initialize(bleCallback);
		bleManager = bleMgr;
    }

    /**
     * Bitwise MSB-first CRC-16. Each input bit is XORed with register bit 15 before a left shift,
     * and on a mismatch the polynomial is XORed in. Bits above 15 build up in the int but never
     * feed back into lower bits, so they only need masking at the end. Bytes past the end of the
     * array are skipped rather than throwing.
     */
    public static int crc16(int polynomial,
                            int initial,
                            byte[] bytes,
                            int offset,
                            int len,
                            boolean reflectIn,
                            boolean reflectOut,
                            int finalXor)
    {
        // When finalXor is 0 and reflectOut is false, the returned value equals the register's low
        // 16 bits. Passing it back in as initial therefore continues the same CRC over more bytes,
        // which computeChecksum relies on.
        int crc = initial;

        for (int j = offset; j < offset + len && j < bytes.length; j++) {
            int b = bytes[j];
            for (int i = 0; i < 8; i++) {
                // Without reflection the shift is 7-i, so bits are read from bit 7 down to bit 0;
                // with reflectIn the shift is i, so bit 0 is read first. Masking with 1 makes the
                // sign extension of the byte irrelevant.
                boolean bit = ((b >> (7 - (reflectIn ? 7 - i : i))) & 1) == 1;
                boolean c15 = ((crc >> 15) & 1) == 1;
                crc <<= 1;
                if (c15 ^ bit) {
                    crc ^= polynomial;
                }
            }
        }

        if (reflectOut) {
            // Integer.reverse moves register bit i to bit 31-i, so the unsigned shift by 16 keeps
            // exactly the original low 16 bits, mirrored.
            crc = (Integer.reverse(crc) >>> 16) ^ finalXor;
        } else {
            crc = (crc ^ finalXor) & 0xffff;
        }

        return crc;
    }

    // BleConfig callback
	private BleConfig bleCallback = new BleConfig() {
		// Keeps session state and shared crypto state in step with the link. CONNECTING marks the
		// session AUTHENTICATING, so the following CONNECTED event starts the handshake.
		// DISCONNECTED wipes all encryption fields and the pending segment buffer, and drops the
		// session from the list. Events for addresses without a session are logged and ignored.
		@Override
		public void onConnectionStateChanged(String address, ConnectionState state) {
	        AuthenticationSession session = findStateByAddress(address);

			if (session == null) {
				// invalid device
                Logger2.logError(TAG, String.format("onConnectionStateChanged: Invalid device %s", address));
				return;
			}

			switch (state) {
				case DISCONNECTED:
					// The fields are shared, so these resets apply to every session, not just the
					// one that disconnected.
					encryptionEnabled = false;
					deviceKey = null;
					encryptionIv = null;
					cipher = null;
					pendingData = null;
					devices.remove( session );
                    session.setState(AuthState.NOT_AUTHENTICATED);
					PacketCodec.logDisconnect();
					break;
				case DISCONNECTING:
					break;
				case CONNECTING:
					// A half-sent segmented command from an earlier link must not continue on a
					// new connection, so the buffer and PacketCodec's state are reset here.
					pendingData = null;
					PacketCodec.reset();
	                session.setState(AuthState.AUTHENTICATING );
					break;
				case CONNECTED:
					// A session not in AUTHENTICATING, for example one cleared earlier, connects
					// without starting the handshake.
					if (session.getState() == AuthState.AUTHENTICATING)
		            	triggerAuthentication( session );
					break;
			}
		}

		// Checks, optionally decrypts and verifies, then parses one incoming BLE packet and
		// dispatches it. Any received data cancels the disconnect timer started by
		// triggerAuthentication. Unknown senders, an enabled flag without a cipher, a bad length,
		// a failed checksum or an unparseable packet each end the connection. Continuations are
		// acked. An ACK received while a segmented send is pending releases the next segment.
		// Everything else goes through the type switch.
		@Override
		public void onDataReceived(String address, byte[] data) {
			if (bleManager.getDisconnectTimer() != null)
                bleManager.getDisconnectTimer().cancelAll( null );

	        AuthenticationSession session = findStateByAddress(address);
	        if( session == null ) {
                Logger2.logError(TAG, String.format("onDataReceived: Invalid device %s -> disconnect", address));
	        	try {
					bleManager.disconnect( address );
				} catch (PeripheralNotFoundException e) {
					Logger2.logException(e, TAG, "");
				}
				return;
			}

	        // Data can still arrive after a disconnect has been requested, and it is dropped
	        // without any reply.
	        if((bleManager.getState(address) == ConnectionState.DISCONNECTING) || (bleManager.getState(address) == ConnectionState.DISCONNECTED)){
                Logger2.logError(TAG, "Received data but is not CONNECTED state, will ignore it");
				return;
			}

            if ((encryptionEnabled) && (cipher == null)) {
                Logger2.logError(TAG, String.format("onDataReceived: Encryption is enabled without prior initialization -> disconnect"));
                try {
					bleManager.disconnect( address );
				} catch (PeripheralNotFoundException e) {
					Logger2.logException(e, TAG, "");
				}
				return;
            }

            // An encrypted frame is 20 bytes: 16 bytes of encrypted payload, then the first four
            // bytes of an encrypted checksum block. This mirrors what sendData builds.
            if( encryptionEnabled ) {
                byte[] checksumData = new byte[16];
				//store crc and nonce for checksum calculation
				if (data.length == 20) {
					// Only the four trailing bytes are available; the other twelve bytes of the
					// block stay zero before decryption.
					checksumData[0] = data[16];
					checksumData[1] = data[17];
					checksumData[2] = data[18];
					checksumData[3] = data[19];
				} else {
          			Logger2.logError(TAG, String.format("wrong data length %d: ", data.length));
					disconnectDevice(session.getLock());
					return;
				}
				// preprocess received data
				data = cipher.decrypt( data );

				// The CRC starts at 0xFFFF over the 16 decrypted payload bytes and continues over
				// the two nonce bytes at indices 0 and 1. The result is compared low byte to index
				// 2 and high byte to index 3. For example, a CRC of 0x1A2B must decrypt to 2B at
				// index 2 and 1A at index 3.
				int calcedCRC = computeChecksum(data, 16, 0xFFFF);
				byte[] decryptedData = cipher.decrypt(checksumData);

				calcedCRC = computeChecksum(decryptedData, 2, calcedCRC);

				if (((byte)((calcedCRC)&0x00FF) != decryptedData[2]) || ((byte)((calcedCRC & 0xFF00)>>8) != decryptedData[3]))
				{
					Logger2.logError(TAG, String.format("Checksum NOT OK %04x: %02x %02x", calcedCRC, decryptedData[3], decryptedData[2]));
          			disconnectDevice(session.getLock());
					return;
				} else {
					Logger2.logDebug(TAG, String.format("Checksum OK %04x: ", calcedCRC));
				}

			}
            StringBuilder sb = new StringBuilder( data.length );
            for( byte b : data )
                sb.append( String.format("%02X ", b) );
            Logger2.logDebug(TAG, String.format("Received data from %s: %s", address, sb.toString()));
			// parse command
      		CmdResponse cmdRsp = null;
			try{
	            // Parsing depends on the lock's protocol version and the current segment size, so
	            // it changes after identification and after encryption is enabled.
	            cmdRsp = PacketCodec.parsePacket( data, session.getLock().getProtocolVersion(), segmentSize );
			} catch (IndexOutOfBoundsException ex){
				Logger2.logError(TAG, "Parsing of cmdRsp threw IndexOutOfBoundsException, disregarding!");
				ex.printStackTrace();
			}

			if (cmdRsp == null) {
                Logger2.logError(TAG, String.format("onDataReceived: Failed to parse data for device %s", address));
                try {
					bleManager.disconnect( address );
				} catch (PeripheralNotFoundException e) {
					Logger2.logException(e, TAG, "ERROR");
				}
				return;
			}

            if( cmdRsp.isContinuation() ) {
            	// if packet is continuation, packet must be acked
                Logger2.logDebug(TAG, "Acking continuation packet");
                // The ack repeats the packet's own type with SUCCESS. The return means the
                // listener is not called for a continuation.
                byte[] ack = PacketCodec.encodeCommandWithType(ResponseCode.SUCCESS, cmdRsp.getResponse());
                sendData(address, ack);
                return;
            }

            // An ACK counts as a segment acknowledgement only while segmentOffset and pendingData
            // show a send in progress; otherwise it reaches the ACK_RSP case below. Once a
            // disconnect is underway, the rest of the command is dropped.
            if( (cmdRsp.getResponse() == PacketType.ACK_RSP) && segmentOffset!=0 && pendingData!=null ) {
            	// if we sent a long packet, send remaining segments
            	if (session.getState()==AuthState.DISCONNECTING) {
            		segmentOffset = 0;
            		pendingData = null;
            		Logger2.logDebug(TAG, "Got ack to send continuation but have auth state disconnecting, will not send!");
            		return;
            	}
            	sendNextSegment(address);
                Logger2.logDebug(TAG, "A Ack was received from a long message sent earlier");
                return;
            }

            switch (cmdRsp.getResponse()) {
				case GET_IDENTIFICATION_CMD:
                   Logger2.logDebug(TAG, "GET_IDENTIFICATION_CMD");
					byte[] response = PacketCodec.encodeDeviceInfo(session.getLock());
					sendData(address, response);
					listener.onCommandResponse( session.getLock(), cmdRsp);
					break;
				case ACK_RSP:
					// An ACK to a disconnect request means the lock has taken the session result
					// sent by disconnect(), so the link is closed here.
					if (((AckResponse) cmdRsp).getRequestType() == PacketType.DISCONNECT_REQ_CMD)
						disconnectDevice(session.getLock());
					listener.onCommandResponse( session.getLock(), cmdRsp);
					break;
                case ASSOCIATION_PARAMETERS_CMD:
                    // getAssociationParameters is handled here
                    AssociationParametersCmd assParams = (AssociationParametersCmd) cmdRsp;
                    // The association parameters are given the zero-padded IV copy built when the
                    // cipher was created.
                    assParams.setNonce(sessionKey);
                    listener.onCommandResponse( session.getLock(), assParams);
                    break;
				case AUTH_CHALLENGE_CMD:
					AuthChallengeCmd challenge = (AuthChallengeCmd)cmdRsp;
					handleAuthChallenge( challenge, session );
                    break;
                case AUTH_CHALLENGE_ACCEPTED_CMD:
					String action = ((AuthChallengeAcceptedCmd)cmdRsp).getName();
				    // This command arrives after encryption is switched on, so the expected name
				    // shows the lock decrypted the hash reply with the same keys. Only then is
				    // SUCCESS acked and the session marked AUTHENTICATED; any other name
				    // disconnects.
				    if( action.equals("handshakecheck") ) {
						response = PacketCodec.encodeCommandWithType(ResponseCode.SUCCESS, PacketType.AUTH_CHALLENGE_ACCEPTED_CMD);
	                    sendData(address, response);
						session.setState(AuthState.AUTHENTICATED);
                    } else {
                        Logger2.logError(TAG, String.format("onDataReceived: data received over encryption is corrupt -> disconnect"));
                        try {
							bleManager.disconnect( address );
						} catch (PeripheralNotFoundException e) {
							Logger2.logException(e, TAG, "");
						}
                        return;
					}
					break;
                case DET_TYPE_NAME_CMD:
                    response = PacketCodec.encodeCommandWithType(ResponseCode.SUCCESS, PacketType.DET_TYPE_NAME_CMD);
                    sendData(address, response);
                    listener.onCommandResponse( session.getLock(), cmdRsp);
					EventBroadcaster.getInstance().sendAction( "com.dalvora.sweblelocksystem.centrallib.action.DETECTOR_NAME_TYPE_UPDATED" );
                    break;
				case GET_IDENTIFICATION_RSP:
                    Logger2.logDebug(TAG, "GET_IDENTIFICATION_RSP");

					GetIdentificationResponse getIdRsp = (GetIdentificationResponse)cmdRsp;

					// If the reported device id does not match the stored lock, nothing is stored
					// and the listener is not notified.
					if( session.getLock().getDeviceId() != getIdRsp.getDeviceId() ) {
                        Logger2.logError(TAG, String.format("Remote device with address %s has changed device id from %d to %d",
                                address, session.getLock().getDeviceId(), getIdRsp.getDeviceId()));
						return;
					}

					// store software and use code in lock object
					Logger2.logDebug(TAG, "Got DX protocol version: " + getIdRsp.getProtocolVersion());

					// Check that device has the correct protocol version for communication with the App
                    if(getIdRsp.getProtocolVersion() < 25) {
						Logger2.logDebug(TAG, "Got protocol version lower than 25");
						// The low version is still stored before disconnecting, so callers can
						// read why the session ended.
						session.getLock().setProtocolVersion(getIdRsp.getProtocolVersion());
						disconnectDevice(session.getLock());
						return;
					}

                    // Versions above 27 are capped, so 30 is stored as 27 while 26 is stored as
                    // is. This value controls later parsing and the cipher's protocol setting.
                    if (27 < getIdRsp.getProtocolVersion()) {
                        // cap to the highest protocol version supported by the app
                        session.getLock().setProtocolVersion(27);
                    } else {
                        session.getLock().setProtocolVersion(getIdRsp.getProtocolVersion());
                    }

					Logger2.logDebug(TAG, String.format("Identification rsp: store sw version "));
					session.getLock().setDetectorSwVersion(getIdRsp.getSwVersion());
					Logger2.logDebug(TAG, String.format("TEST 123: Identification rsp: identificationCodeStatus: %s", getIdRsp.getUseCode().name()));
					session.getLock().setUseCode(getIdRsp.getUseCode());
					Logger2.logDebug(TAG, String.format("Identification rsp: store sw version %d", session.getLock().getDetectorSwVersion().getMajor() ));
					Logger2.logDebug(TAG, String.format("Identification rsp: store sw version %d", session.getLock().getDetectorSwVersion().getMinor() ));
					Logger2.logDebug(TAG, String.format("Identification rsp: store sw version %d", session.getLock().getDetectorSwVersion().getPatch() ));

                    break;
				default:
				     listener.onCommandResponse( session.getLock(), cmdRsp );
					 break;
			}

        }
	};

    /**
     * Matching uses SweDevice.equals, unlike findStateByAddress, which compares BLE addresses.
     */
    private AuthenticationSession findState(SweDevice lock) {
        for( AuthenticationSession session : devices )
            if( session.getLock().equals(lock) )
                return session;
        return null;
    }

    /**
     * If the BLE disconnect throws, the session is marked NOT_AUTHENTICATED directly, since no
     * DISCONNECTED callback will reset it. The session is looked up only for that fallback.
     */
    private void disconnectDevice(SweDevice lock) {
        AuthenticationSession session = findState( lock );
        try {
            bleManager.disconnect( lock.getBleAddress()  );
        } catch (PeripheralNotFoundException|RuntimeException e) {
			session.setState(AuthState.NOT_AUTHENTICATED);
		}
    }

    private AuthenticationSession findStateByAddress(String address) {
        for( AuthenticationSession session : devices )
            if( session.getLock().getBleAddress().equals(address) )
                return session;
        return null;
    }

    /**
     * Triple encryption is used unless the lock's current procedure is an AssociationHandler or
     * AssociationHandler2; a null procedure counts as triple. It also refreshes sessionKey from
     * the IV and writes to the shared field, though the returned cipher is not stored here.
     */
    private CryptoHelper createCipher(SweDevice lock) {
        boolean tripleEncryption = (lock.getProcedure() == null || !(lock.getProcedure() instanceof AssociationHandler))
                && (lock.getProcedure() == null || !(lock.getProcedure() instanceof AssociationHandler2));

        sessionKey = new byte[16];
        System.arraycopy(encryptionIv, 0, sessionKey, 0, encryptionIv.length);

        CryptoHelper cipher = new CryptoHelper( deviceKey, encryptionIv, tripleEncryption, true);
		// The protocol version is passed on only above 12, so older locks keep CryptoHelper's
		// default.
		if( lock.getProtocolVersion() > 12)
			cipher.setProtocolVersion( lock.getProtocolVersion() );
        return cipher;
    }

	/**
	 * Fixed CRC-16 settings: polynomial 0x1021, no reflection, no final XOR, always from offset 0.
	 * With an init of 0xFFFF this is the CRC-16/CCITT-FALSE parameter set, and the init argument
	 * lets a caller continue an earlier result.
	 */
	private int computeChecksum(byte[] bytes, int len, int initValue){
		int polynomial = 0x1021;
		int initValueCRC = initValue;
		boolean reflectIn = false;
		boolean reflectOut = false;
		int finalXor = 0x0000;

		return crc16( polynomial,
				initValueCRC,
				bytes,
				0,
				len,
				reflectIn,
				reflectOut,
				finalXor);
	}

    /**
     * Builds and sends one segment of pendingData, starting at segmentOffset. Each segment uses
     * pendingData[0] as its first byte. Middle segments set the 0x80 bit on that byte and carry
     * segmentSize-1 data bytes. The final segment keeps the type byte unflagged and puts a count
     * byte after it. With segmentSize 16 and 40 bytes, calls send bytes 2-16, then 17-31, then a
     * final segment with count 8 and bytes 32-39.
     */
    private void sendNextSegment(String address) {
		byte[] segment;

	    int to = segmentOffset + (segmentSize - 1);
	    to = to < pendingData.length ? to : pendingData.length;

	    if (to == pendingData.length) {
	    	Logger2.logDebug(TAG, "to-from: " + (to-segmentOffset));
		    // If exactly segmentSize-1 bytes remain, they go out as a flagged segment and
		    // segmentOffset reaches the array length. The next ACK then produces a final segment
		    // holding only the type byte and a count of 0.
		    if( to - segmentOffset == (segmentSize-1) ) {
			    // still have more left
			    segment = new byte[ to - segmentOffset + 1];

			    System.arraycopy( pendingData, segmentOffset, segment, 1, to - segmentOffset );

			    // flag that we still have more
			    segment[0] = (byte)(pendingData[0] | (byte)0x80);

			    segmentOffset = to;

		    } else {
			    Logger2.logDebug(TAG, "final segment");

				// to is pendingData.length
			    segment = new byte[ (to - segmentOffset) + 2 ];
			    System.arraycopy( pendingData, segmentOffset, segment, 2, to - segmentOffset);
			    segment[0] = pendingData[0];
				segment[1] = (byte)(to - segmentOffset);

			    segmentOffset = 0;
			    pendingData = null;
		    }
	    } else {
		    segment = new byte[ to - segmentOffset + 1 ];

		    System.arraycopy( pendingData, segmentOffset, segment, 1, to - segmentOffset );

		    // flag that we still have more
		    segment[0] = (byte)(pendingData[0] | (byte)0x80);

		    segmentOffset = to;
	    }

	    sendData(address, segment);
    }

    /**
     * For lock-on-leave locks, publishes the adjusted IV as a hex string in a broadcast.
     * setSessionKeys is expected to be called once session keys for that IV come back.
     */
    private void broadcastSessionKeyRequest() {
		byte[] encIv = this.encryptionIv;
	    String value = LockUtils2.toHex(encIv);
	    EventBroadcaster broadcaster = EventBroadcaster.getInstance();
		broadcaster.sendMessage( broadcaster.createBroadcast( "com.dalvora.sweblelocksystem.action_key_request_sessionkey" )
				.addString( "com.dalvora.sweblelocksystem.extra_sessionkey_token", value ) );
    }

	@Override
   	public void enableEncryption(SweDevice lock) {
        Logger2.logDebug(TAG, "Enable encryption");
        encryptionEnabled = true;
        segmentSize = 16;

		if (cipher == null) {
			boolean useTripleEncryption = !(lock.getProcedure() != null && lock.getProcedure() instanceof AssociationHandler)
									   && !(lock.getProcedure() != null && lock.getProcedure() instanceof AssociationHandler2)
									   && !(lock.getProcedure() != null && lock.getProcedure() instanceof GatewayController);
			Logger2.logDebug(TAG, "Starting encryption with triple encryption: " + useTripleEncryption);
			sessionKey = new byte[16];
			System.arraycopy(encryptionIv, 0, sessionKey, 0, encryptionIv.length);

			cipher = new CryptoHelper(deviceKey, encryptionIv, useTripleEncryption, true);
			if (lock.getProtocolVersion() > 12)
				cipher.setProtocolVersion(lock.getProtocolVersion());
		}
    }

	/**
	 * Starts the disconnect timer, which the next received packet cancels, then sends four fresh
	 * SecureRandom bytes. They are kept in randomBytes so the IV from the lock's challenge can be
	 * tied to this connection.
	 */
	private void triggerAuthentication(AuthenticationSession session) {
		bleManager.startDisconnectTimer();
		byte[] randomBytes = new byte[4];
		new SecureRandom().nextBytes( randomBytes );
		this.randomBytes = randomBytes;
		Logger2.logDebug(TAG, "triggerAuthentication, buld getIdCmd with randBytes: " + CryptoHelper.toHexString(this.randomBytes));
		byte[] putData = PacketCodec.encodeBytesPacket( randomBytes );
		sendData(session.getLock().getBleAddress(), putData);
	}

	/**
	 * Answers the lock's challenge. Both branches overwrite the last four IV bytes with
	 * randomBytes in reverse order: for a 16-byte IV, index 15 gets randomBytes[0] and index 12
	 * gets randomBytes[3]. Lock-on-leave locks then wait for session keys from a broadcast round
	 * trip. Other locks hash the IV at once with their own secret key, send the hash, and enable
	 * encryption. If hashing yields null, AUTHENTICATION_FAILED is sent and encryption stays off.
	 */
	private void handleAuthChallenge(AuthChallengeCmd challenge, AuthenticationSession session) {
		if (session.getLock().isLockOnLeave()) {
			//Store session since we will need to wait for response
			//The session key for this session arrives later through setSessionKeys
			this.authenticatingDevice = session;
			encryptionIv = challenge.getChallengeBytes();
			Logger2.logDebug(TAG,"AUTH_CHALLENGE_CMD Got encryption iv: " + CryptoHelper.toHexString(encryptionIv));

			//Replace the last bytes of the IV with this.randomBytes
			if (randomBytes != null) {
				for(int x = encryptionIv.length; x > encryptionIv.length - randomBytes.length; x--) {
					Logger2.logDebug(TAG, "Replace: encryptionIV[" + (x - 1) + "] = " + CryptoHelper.toHexString(new byte[]{encryptionIv[x - 1]}) + " with encryptionIVlastBytes[" + (encryptionIv.length - x) + "] = " + CryptoHelper.toHexString(new byte[]{randomBytes[(encryptionIv.length - x)]}));
					encryptionIv[x-1] = randomBytes[(encryptionIv.length-x)];
				}
			}

			this.broadcastSessionKeyRequest();

		} else {
			String remoteAddress = session.getLock().getBleAddress();
			// deviceKey must be set before createCipher, which reads it together with
			// encryptionIv.
			deviceKey = session.getLock().getKey().getSecretKey().getBytes();
			encryptionIv = challenge.getChallengeBytes();
			Logger2.logDebug(TAG, "AUTH_CHALLENGE_CMD Got encryption iv: " + CryptoHelper.toHexString(encryptionIv));

			if (randomBytes != null) {
				for (int x = encryptionIv.length; x > encryptionIv.length - randomBytes.length; x--) {
					Logger2.logDebug(TAG, "Replace: encryptionIV[" + (x - 1) + "] = " + CryptoHelper.toHexString(new byte[]{encryptionIv[x - 1]}) + " with encryptionIVlastBytes[" + (encryptionIv.length - x) + "] = " + CryptoHelper.toHexString(new byte[]{randomBytes[(encryptionIv.length - x)]}));
					encryptionIv[x - 1] = randomBytes[(encryptionIv.length - x)];
				}
			}
			byte[] response = new byte[encryptionIv.length];
			System.arraycopy( encryptionIv, 0, response, 0, encryptionIv.length );
			cipher = createCipher( session.getLock() );
			if (cipher.isTripleEncryption()) {
				Logger2.logDebug(TAG, "CREATING HASH WITH TRIPLE ENCRYPTION");
				response = cipher.hashTriple(response);
				Logger2.logDebug(TAG, "GOT HASH: " + LockUtils2.toHex(response));
			} else {
				Logger2.logDebug(TAG, "CREATING HASH WITH SINGLE ENCRYPTION");
				response = cipher.hashSingle(response);
			}
			Logger2.logDebug(TAG, "Got hash: " + CryptoHelper.toHexString(response));
			if( response == null ) {
				Logger2.logError(TAG, "Failed to generate hash");
				byte[] cmd = PacketCodec.encodeCommandWithType(ResponseCode.AUTHENTICATION_FAILED, PacketType.AUTH_CHALLENGE_CMD);
				sendData(remoteAddress, cmd);
			} else {
				response = PacketCodec.encodeDataPacket(response);
				sendData(remoteAddress, response);
				// Encryption is turned on right after the plain hash is sent, so the lock's next
				// message is expected in encrypted framing.
				enableEncryption(session.getLock());
			}
		}
	}

	// =====================================================================
	// == AuthenticationManager2, implementation
	// =====================================================================
	@Override
	public boolean isAuthenticated() {
		// This reflects the shared encryption flag, not the state of any one session, so it is
		// true whichever lock turned encryption on.
		return encryptionEnabled;
	}

    @Override
	public void setEncryptionIv(byte[] iv) {
		encryptionIv = iv;
		Logger2.logDebug(TAG, "setEncryptionIv to: " + CryptoHelper.toHexString(encryptionIv));
		if (randomBytes != null) {
			for(int x = encryptionIv.length; x > encryptionIv.length - randomBytes.length; x--) {
				Logger2.logDebug(TAG, "Replace: encryptionIV[" + (x - 1) + "] = " + CryptoHelper.toHexString(new byte[]{encryptionIv[x - 1]}) + " with encryptionIVlastBytes[" + (encryptionIv.length - x) + "] = " + CryptoHelper.toHexString(new byte[]{randomBytes[(encryptionIv.length - x)]}));
				encryptionIv[x-1] = randomBytes[(encryptionIv.length-x)];
			}
		}
	}

	@Override
	public byte[] hashPin(byte[] pin) {
		Logger2.logDebug(TAG, "calcHash for pin with length: " + pin.length);

		byte[] pinKey = "****************".getBytes();

		for(int x = 0; x < 8; x++) {
			pinKey[x] = pin[x];
		}

		deviceKey = pinKey;

		CryptoHelper cipher = new CryptoHelper();
		byte[] encryptedIv = cipher.calcHash(encryptionIv, deviceKey);

		return encryptedIv;
	}

	@Override
	public void setSessionKeys(byte[] data) {
		String remoteAddress = this.authenticatingDevice.getLock().getBleAddress();

		byte[] sessionKeys = data;
		Logger2.logDebug(TAG, "AUTH_CHALLENGE_CMD Got session keys, length: " + sessionKeys.length);
		Logger2.logDebug(TAG,"AUTH_CHALLENGE_CMD Got encryption iv: " + CryptoHelper.toHexString(encryptionIv));
		byte[] response = new byte[encryptionIv.length];
		System.arraycopy( encryptionIv, 0, response, 0, encryptionIv.length );
		cipher = createSessionCipher( this.authenticatingDevice.getLock(), data );
		if (cipher.isTripleEncryption()) {
			Logger2.logDebug(TAG, "CREATING HASH WITH TRIPLE ENCRYPTION");
			response = cipher.hashTriple(response);
			Logger2.logDebug(TAG, "GOT HASH: " + LockUtils2.toHex(response));
		} else {
			Logger2.logDebug(TAG, "CREATING HASH WITH SINGLE ENCRYPTION");
			response = cipher.hashSingle(response);
		}
		Logger2.logDebug(TAG, "Got hash: " + CryptoHelper.toHexString(response));
		if( response == null ) {
			Logger2.logError(TAG, "Failed to generate hash");
			byte[] cmd = PacketCodec.encodeCommandWithType(ResponseCode.AUTHENTICATION_FAILED, PacketType.AUTH_CHALLENGE_CMD);
			sendData(remoteAddress, cmd);
		} else {
			response = PacketCodec.encodeDataPacket(response);
			sendData(remoteAddress, response);
			enableEncryption(this.authenticatingDevice.getLock());
		}
	}

	@Override
	public BleConnectionManager getBluetooth() {
		return bleManager;
	}

	@Override
	public void startAuthentication(SweDevice lock, boolean keepAlive) {
        AuthenticationSession session = findState(lock);
        if( session == null ) {
            // no session for this lock yet
            session = new AuthenticationSession( lock, listener );
            devices.add(session);
        }

        if( session.getState() == AuthState.AUTHENTICATED ) {
            Logger2.logError(TAG, "startAuthenticate: Already authenticated");
            return;
        }

		if( session.getState() == AuthState.AUTHENTICATING ) {
			Logger2.logError(TAG, "startAuthenticate: Authentication ongoing");
			return;
		}

		segmentSize = 20;
        switch (bleManager.getState( lock.getBleAddress() )) {
            case DISCONNECTED:
				bleManager.connect( lock.getBleAddress(), keepAlive, lock.isBusy() );
				break;
            case CONNECTED:
				triggerAuthentication( session );
				break;
        }
        session.setState(AuthState.AUTHENTICATING );
	}

	@Override
	public void disconnect(SweDevice lock, SessionResult sessionResult) {
		AuthenticationSession session = findState(lock);
        if( session == null ) {
            // no session for this lock yet
            session = new AuthenticationSession( lock, listener );
            devices.add(session);
        }

        if( (session.getState() == AuthState.AUTHENTICATED) && (session.getLock().getProtocolVersion() >= 11)) {
            byte[] encodedResult = PacketCodec.encodeRequest(sessionResult);
            sendData(lock.getBleAddress(), encodedResult);
            session.setState(AuthState.DISCONNECTING);
        } else if (session.getState() != AuthState.DISCONNECTING) {
            try {
               Logger2.logError(TAG,"State is not disconnecting on stopAuthenticate! - mBleManager.disconnect");
               bleManager.disconnect(lock.getBleAddress());
            } catch (PeripheralNotFoundException|RuntimeException e) {
               session.setState(AuthState.NOT_AUTHENTICATED);
            }
        }
	}

	@Override
	public AuthState getAuthentication(SweDevice lock) {
        AuthenticationSession session = findState( lock );
        if( session == null )
            return AuthState.NOT_AUTHENTICATED;
		return session.getState();
	}

	@Override
	public void sendCommand(SweDevice lock, CmdResponse cmdRsp) throws NotAuthenticatedException {
        AuthenticationSession session = findState(lock);

		 Logger2.logDebug(TAG, "Sending cmd rsp for device: " + lock);
		 Logger2.logDebug(TAG, "With cmdrsp: " + cmdRsp);

        if( session == null ) {
            throw new NotAuthenticatedException("Not authenticated");
        }

        if(session.getState() != AuthState.AUTHENTICATED) {
        	if(cmdRsp.requiresSecretKey()) {
				// automatically disconnect if session command secret require authentication
        		Logger2.logError(TAG, "Is not authenticated but authentication is required! - mBleManager.disconnect");

        		try {
					bleManager.disconnect(lock.getBleAddress());
				} catch (PeripheralNotFoundException e) {
					throw new NotAuthenticatedException("Not authenticated");
				}
				throw new NotAuthenticatedException("Not authenticated");

        	}
        }

		Logger2.logDebug(TAG, "With cmdrsp length: " + cmdRsp.toBytes().length);

        if( cmdRsp.toBytes().length <= segmentSize ) {
            sendData(lock.getBleAddress(), cmdRsp.toBytes());
        } else {
            // Offset 2 leaves out the first two bytes; sendNextSegment rebuilds each segment's
            // header from byte 0.
            segmentOffset = 2;
            pendingData = cmdRsp.toBytes();
            sendNextSegment(lock.getBleAddress());
        }
    }

    @Override
	public void sendData(String address, byte[] data) {
		boolean withResponse = (data[0]&0x7F) < 80;
        StringBuilder sb = new StringBuilder( data.length );
        for( byte b : data )
            sb.append( String.format("%02X ", b) );
        Logger2.logDebug(TAG, String.format("Sending data to %s: %s", address, sb.toString()));

        if( !encryptionEnabled ) {
        	Logger2.logDebug(TAG, "Send NOT encrypted data");
            bleManager.writeData( address, data, withResponse );
            return;
        }

        // Once encryption is on, one call carries at most one 16-byte block. Longer data is logged
        // and dropped, which is why segmentSize becomes 16.
        if( data.length > 16 ) {
        	Logger2.logError(TAG, "ERROR ERROR sendSegmentedEncryptedCmdRsp, data to long: " + data.length + " longer than 16" );
        	return;
        }

        byte[] packet = new byte[16];
        System.arraycopy( data, 0, packet, 0, data.length );

        // calculate checksum
        int checksum = computeChecksum(packet,16, 0xFFFF);

		//get 'random' (non increasing nonce)
		SecureRandom random = new SecureRandom();
		byte[] randomData = new byte[2];
		random.nextBytes(randomData);
		checksum = computeChecksum(randomData,2, checksum);

        byte[] txBuffer = new byte[20];
        packet = cipher.encrypt( packet );

        System.arraycopy( packet, 0, txBuffer, 0, packet.length );

		byte[] encChecksum = new byte[16];
		//add nonce for checksum
		System.arraycopy( randomData, 0, encChecksum, 0, 2);
		//add checksum
		encChecksum[2] = (byte)(checksum&0x00FF);
		encChecksum[3] = (byte)((checksum&0xFF00)>>8);
		encChecksum = cipher.encrypt(encChecksum);
		System.arraycopy( encChecksum, 0, txBuffer, 16, 4 );

		Logger2.logDebug(TAG, "Send encrypted data");
        bleManager.writeData( address, txBuffer, withResponse );
    }

	/**
	 * Builds the lock-on-leave cipher from the received key data and the IV, using CryptoHelper's
	 * two-argument constructor instead of the triple/single choice made in createCipher. Like
	 * createCipher, it refreshes sessionKey and passes the protocol version only above 12.
	 */
	private CryptoHelper createSessionCipher(SweDevice lock, byte[] sessionkeys) {

		sessionKey = new byte[16];
		System.arraycopy(encryptionIv, 0, sessionKey, 0, encryptionIv.length);

		CryptoHelper cipher = new CryptoHelper(sessionkeys, encryptionIv);
		if( lock.getProtocolVersion() > 12)
			cipher.setProtocolVersion( lock.getProtocolVersion() );
		return cipher;
	}

	@Override
	public void setCipherKeys(byte[] sessionKeys, byte[] primaryIv, boolean encrypt) {
		cipher.setKeys(sessionKeys, primaryIv, encrypt);
	}

	@Override
	public byte[] hashPin(String pin) {
		pin = pin + "****************".substring( pin.length() );
		deviceKey = pin.getBytes();
		CryptoHelper cipher = new CryptoHelper();
		return cipher.calcHash(encryptionIv, deviceKey);
	}
}

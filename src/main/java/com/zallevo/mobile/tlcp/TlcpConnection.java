/*
 * Wraps a message connection to send encoded record lists and parse the replies, and keeps a
 * session that the reply contents update. processHelloMessage creates the session from a hello
 * message. Each later transceiveAsync serializes records, transmits, receives, and parses the
 * reply, applying nonces, public state and response data to that session. The protocol version
 * given to each message manager comes from the session's public state, or is -1 before any is
 * known. Connecting and closing are passed straight to the underlying connection.
 */
package com.zallevo.mobile.tlcp;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

import java.util.List;

import net.dalsalix.mc.nfc.AsyncDataConnection;
import net.dalsalix.mc.time.ServerClock;
import net.dalsalix.mc.tlcp.CertificateStore;
import net.dalsalix.mc.tlcp.TlcpMessageConnection;
import net.dalsalix.mc.tlcp.codec.CodecUtils;
import net.dalsalix.mc.tlcp.codec.MessageCodec;
import net.dalsalix.mc.tlcp.manager.Session;
import net.dalsalix.mc.tlcp.manager.TapkeyMessageManager;
import net.dalsalix.mc.tlcp.model.Entity;
import net.dalsalix.mc.tlcp.model.GetPushRecordsCommand;
import net.dalsalix.mc.tlcp.model.Nonce;
import net.dalsalix.mc.tlcp.model.PublicState;
import net.dalsalix.mc.tlcp.model.Response;
import net.dalsalix.mc.tlcp.model.ResponseCode;
import net.dalsalix.mc.tlcp.model.TapkeyMessage;
import net.dalsalix.mc.tlcp.model.TapkeyRecord;
import net.dalsalix.mc.tlcp.model.TransportChannel;

/**
 * Implements a connection which supports transmitting TLCP messages.
 */
public class TlcpConnection {

    private final TlcpMessageConnection tlcpMessageConnection;
    private final TransportChannel transportChannel;
    private final ServerClock serverClock;
    /**
     * Null until processHelloMessage runs; each later call replaces it.
     */
    private Session session;

    public TlcpConnection(ServerClock serverClock, TlcpMessageConnection tlcpMessageConnection, TransportChannel transportChannel) {

        this.tlcpMessageConnection = tlcpMessageConnection;
        this.serverClock = serverClock;
        this.transportChannel = transportChannel;
    }

    private TapkeyMessageManager BuildTapkeyMessageManager(CertificateStore certificateStore)
    {
        // Stays -1 when there is no session or public state yet, as when the hello message itself
        // is processed.
        int protocolVersion = -1;
        if (session != null && session.getPublicState() != null)
            protocolVersion = session.getPublicState().getProtocolVersion();
        return new TapkeyMessageManager(certificateStore, protocolVersion);
    }

    /**
     * Processes a TLCP response and parses it into Tapkey entities.
     *
     * @param certificateStore A certificate store passed to the message manager.
     * @param tlcpMessageBytes The TLCP message to process.
     * @return The parsed Tapkey entities.
     */
    private List<Entity> processTlcpResponseBytes(final CertificateStore certificateStore, final byte[] tlcpMessageBytes) {

        // The manager is built per reply, so it picks up the protocol version from the latest
        // public state.
        final TapkeyMessageManager tapkeyMessageManager = BuildTapkeyMessageManager(certificateStore);

        final List<Entity> entityList = tapkeyMessageManager.processResponseMessage(tlcpMessageBytes);

        if (entityList != null) {

            for (final Entity entity : entityList) {

                if (entity instanceof Nonce) {
                    // session is dereferenced without a check, so processHelloMessage must have
                    // run before any reply holding a nonce, public state or response is processed.
                    session.setSessionNonce((Nonce) entity);
                }

                if (entity instanceof PublicState) {
                    final PublicState publicState = (PublicState) entity;
                    session.setPublicState(publicState);
                    // A positive push record count marks more records as available, and zero
                    // clears the flag. Example: a count of 3 sets it true.
                    session.setHasMoreCompletedPushRecords(publicState.getNofPushRecords() > 0);
                    // Records the server clock time at which this state was received.
                    session.setInitiatedTime(serverClock.getTime());
                }

                if (entity instanceof Response) {

                    final Response response = (Response) entity;

                    // Response code 9 discards the current session nonce.
                    if (response.getResponseCode() == ResponseCode.SessionNonceExpired) {
                        session.setSessionNonce(null);
                    }

                    if (response.getExtraData() instanceof GetPushRecordsCommand.ResponseData) {

                        final GetPushRecordsCommand.ResponseData getPushRecordsCommandResponseData
                                = (GetPushRecordsCommand.ResponseData) response.getExtraData();

                        // Entities are applied in list order, so this value overrides a flag set
                        // from a public state entity earlier in the same list.
                        session.setHasMoreCompletedPushRecords(getPushRecordsCommandResponseData.isHasMoreCompletedFrames());
                    }

                    // Public state can also arrive inside a response's extra data, and it is
                    // applied the same way as a top-level public state entity.
                    if (response.getExtraData() instanceof PublicState) {

                        final PublicState publicState = (PublicState) response.getExtraData();

                        session.setPublicState(publicState);
                        session.setHasMoreCompletedPushRecords(publicState.getNofPushRecords() > 0);
                        session.setInitiatedTime(serverClock.getTime());
                    }
                }
            }
        }

        // If the manager produced no list, null is returned unchanged and the session is left
        // untouched.
        return entityList;
    }

    /**
     * Closes the connection.
     *
     * @return A promise.
     */
    public Promise<Void> closeAsync() {

        return tlcpMessageConnection.closeAsync();
    }

    /**
     * Opens the connection.
     *
     * @param cancellationToken A token to cancel the operation.
     * @return A promise.
     */
    public Promise<Void> connectAsync(final CancellationToken cancellationToken) {

        return tlcpMessageConnection.connectAsync(cancellationToken);
    }

    public int getMaxSize() {

        // Reports five bytes fewer than the underlying limit; for example, 100 becomes 95.
        return tlcpMessageConnection.getMaxSize() - 5;
    }

    public Session getSession() {
        return session;
    }

    public AsyncDataConnection getTlcpMessageConnection() {
        return tlcpMessageConnection;
    }

    public TransportChannel getTransportChannel() {
        return transportChannel;
    }


    public void processHelloMessage(final byte[] tlcpMessageBytes) {

        // No certificate store is passed when the hello message is processed.
        final TapkeyMessageManager tapkeyMessageManager = BuildTapkeyMessageManager(null);

        // The new session is stamped with the current server clock time.
        this.session = tapkeyMessageManager.processHelloMessage(serverClock.getTime(), tlcpMessageBytes);
    }

    public Promise<List<Entity>> transceiveAsync(final List<TapkeyRecord> tapkeyRecordList, final CertificateStore certificateStore, final CancellationToken cancellationToken) {

        byte[] tlcpRequestBytes;

        try {
            final TapkeyMessage tapkeyMessage = new TapkeyMessage(tapkeyRecordList);

            // Construction or serialization errors are returned as a failed promise rather than
            // thrown to the caller.
            tlcpRequestBytes = CodecUtils.Serialize(new MessageCodec(), tapkeyMessage);
        } catch (final Exception ex) {
            return Async.PromiseFromException(ex);
        }

        // Transmits, then receives with the same cancellation token, then parses. The parse step
        // updates the session before the entity list reaches the caller.
        return Async.firstAsync(() -> tlcpMessageConnection.transmitAsync(tlcpRequestBytes, cancellationToken))
                .continueAsyncOnUi(resp -> tlcpMessageConnection.receiveAsync(cancellationToken))
                .continueOnUi(tlcpResponseBytes -> processTlcpResponseBytes(certificateStore, tlcpResponseBytes));
    }
}

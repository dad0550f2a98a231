/*
 * Builds TLCP connections on top of an NDEF tag connection. For each exchange, the TLCP payload is
 * wrapped into an NDEF message, written, and the tag's reply is read and unwrapped. The stack is
 * built from NfcLogger logging, then ConnectionUtils' async adapter, so TLCP calls must alternate
 * transmit and receive. getTlcpConnection reads the tag's cached NDEF message as the hello, builds
 * a TlcpConnection on the wrapped stack and feeds the hello into it before returning.
 */
package net.dalsalix.mc.utils;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.tlcp.TlcpConnection;

import java.io.IOException;

import net.dalsalix.mc.nfc.AsyncDataConnection;
import net.dalsalix.mc.nfc.NdefUtils;
import net.dalsalix.mc.nfc.NfcLogger;
import net.dalsalix.mc.time.ServerClock;
import net.dalsalix.mc.tlcp.ProtocolException;
import net.dalsalix.mc.tlcp.TlcpMessageConnection;
import net.dalsalix.mc.tlcp.model.TransportChannel;
import net.dalsalix.nfc.DataConnection;
import net.dalsalix.nfc.NdefConnection;

public class LockConnectionUtils
{
    /**
     * The private constructor blocks instantiation; the class offers only static methods.
     */
    private LockConnectionUtils()
    {

    }

    /**
     * Gets a wrapped Lock connection ({@link DataConnection}) for the specified lock.
     */
    private static DataConnection asLockDataConnection(final NdefConnection ndefConnection)
    {
        return new DataConnection()
        {
            @Override
            public void close()
                    throws IOException
            {
                ndefConnection.close();
            }

            @Override
            public void connect()
                    throws IOException
            {
                ndefConnection.connect();
            }

            @Override
            public byte[] transceive(byte[] data)
                    throws IOException
            {
                // A null payload is written as a null NDEF message instead of being wrapped.
                byte[] ndefMessage = null;
                if (data != null) {
                    ndefMessage = NdefUtils.wrapMessageIntoNdef(data);
                }

                ndefConnection.writeNdefMessage(ndefMessage);
                // The reply is read right after the write. This is the same write-then-read order
                // as in ConnectionUtils.asDataConnection, plus NDEF wrapping on both sides.
                ndefMessage = ndefConnection.getNdefMessage();
                byte[] result;
                // A missing reply is returned as null rather than being passed to the unwrap step.
                if (ndefMessage == null) {
                    result = null;
                } else {
                    try {
                        result = NdefUtils.unwrapMessageFromNdef(ndefMessage);
                    } catch (ProtocolException e) {
                        // transceive may throw only IOException, so an unwrap ProtocolException is
                        // rethrown as an IOException with the original as its cause.
                        throw new IOException(e);
                    }
                }

                return result;
            }
        };
    }

    public static TlcpConnection getTlcpConnection(
            ServerClock clock,
            NdefConnection ndefConnection,
            TransportChannel transportChannel)
            throws ProtocolException
    {
        // The hello is taken from the cached NDEF message, so no exchange with the tag is needed.
        // An unwrap ProtocolException propagates to the caller as declared.
        byte[] ndefHelloMessage = ndefConnection.getCachedNdefMessage();
        byte[] helloMessage = NdefUtils.unwrapMessageFromNdef(ndefHelloMessage);

        // The message connection is built from the original NDEF connection, and
        // getTlcpMessageConnection adds the logging layer.
        TlcpMessageConnection tlcpMessageConnection = getTlcpMessageConnection(ndefConnection);
        TlcpConnection connection =
                new TlcpConnection(clock, tlcpMessageConnection, transportChannel);
        // The hello is processed only after the connection object exists, because the connection
        // itself interprets it.
        connection.processHelloMessage(helloMessage);

        return connection;
    }

    /**
     * Gets a wrapped Lock connection ({@link TlcpMessageConnection}) for the specified lock.
     */
    public static TlcpMessageConnection getTlcpMessageConnection(final NdefConnection ndefConnection)
    {
        // Log the NDEF transceives.
        NdefConnection loggedConnection = NfcLogger.applyLogging(ndefConnection);

        // Convert to AsyncDataConnection.
        DataConnection dataConnection = asLockDataConnection(loggedConnection);
        // Each TLCP transmit starts a full NDEF write and read, and the matching receive returns
        // that read's unwrapped payload.
        final AsyncDataConnection asyncDataConnection = ConnectionUtils.asAsyncDataConnection(dataConnection);

        // Convert to TlcpMessageConnection
        return new TlcpMessageConnection()
        {
            @Override
            public Promise<Void> closeAsync()
            {
                return asyncDataConnection.closeAsync();
            }

            @Override
            public Promise<Void> connectAsync(CancellationToken cancellationToken)
            {
                return asyncDataConnection.connectAsync(cancellationToken);
            }

            @Override
            public int getMaxSize()
            {
                // The TLCP message size is the size of the NDEF message minus
                // the NDEF overhead.
                int ndefMaxSize = ndefConnection.getMaxSize();

                // Tags whose capacity does not exceed the NDEF overhead report 0 instead of a
                // negative size.
                if (ndefMaxSize <= NdefUtils.NdefMessageSizeOverhead)
                    return 0;

                return ndefMaxSize - NdefUtils.NdefMessageSizeOverhead;
            }

            @Override
            public Promise<byte[]> receiveAsync(CancellationToken cancellationToken)
            {
                return asyncDataConnection.receiveAsync(cancellationToken);
            }

            @Override
            public Promise<Void> transmitAsync(byte[] message, CancellationToken cancellationToken)
            {
                return asyncDataConnection.transmitAsync(message, cancellationToken);

            }
        };
    }
}

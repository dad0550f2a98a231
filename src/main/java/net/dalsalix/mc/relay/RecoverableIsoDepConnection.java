package net.dalsalix.mc.relay;

import java.io.IOException;
import java.util.Arrays;

import net.dalsalix.mc.utils.Log;
import net.dalsalix.nfc.IsoDepConnection;

/**
 * Wraps a replaceable inner connection for one tag uid. Transceive waits while no inner connection
 * exists and retries once on failure. If the retry fails too, it drops the connection and throws
 * TagTemporarilyLostException.
 */
public class RecoverableIsoDepConnection
        implements IsoDepConnection {

    private static final String LOG_TAG = RecoverableIsoDepConnection.class.getSimpleName();

    private final Object syncObj = new Object();
    private final byte[] uid;

    /**
     * Null until setTimeout is called; getTimeout then reports 125, which is not applied to the
     * inner connection.
     */
    private Integer timeoutMilliseconds;

    private boolean closed;
    private boolean outerConnected;
    private boolean innerConnected;
    private IsoDepConnection innerConnection;

    public RecoverableIsoDepConnection(byte[] uid) {
        this.uid = uid;
        this.outerConnected = false;
        this.innerConnected = false;
    }

    @Override
    public void close() throws IOException {
        synchronized (this.syncObj) {
            // Closing a never-connected or already closed wrapper does nothing and leaves closed
            // unchanged.
            if (!outerConnected)
                return;
            IsoDepConnection toClose = innerConnected ? innerConnection : null;
            innerConnection = null;
            innerConnected = outerConnected = false;
            closed = true;
            // Wakes transceive calls waiting for a connection; they then throw "Connection
            // closed."
            syncObj.notifyAll();
            if (toClose != null)
                toClose.close();
        }
    }

    @Override
    public void connect() {
        synchronized (syncObj) {
            if (outerConnected) {
                // Only one connect before close. After close, connect is allowed again, but closed
                // stays set, so transceive then throws IOException.
                throw new IllegalStateException();
            }
            outerConnected = true;
        }
    }

    @Override
    public String describe() {
        IsoDepConnection innerConnection = this.innerConnection;
        return "recoverable->" + (innerConnection != null ? innerConnection.describe() : "<none>");
    }

    @Override
    public int getTimeout() {
        synchronized (syncObj) {
            return timeoutMilliseconds == null ? 125 : timeoutMilliseconds.intValue();
        }
    }

    public byte[] getUid() {
        return uid;
    }

    public boolean hasConnection() {
        return innerConnection != null;
    }

    /**
     * The uid must equal the construction uid byte for byte. The new connection is stored
     * unconnected; the next transceive connects it and applies the stored timeout.
     */
    public void replaceConnection(byte[] uid, IsoDepConnection isoDepConnection) {
        if (uid == null || isoDepConnection == null)
            throw new IllegalArgumentException();
        if (!Arrays.equals(this.uid, uid))
            throw new IllegalArgumentException();
        Log.i(LOG_TAG, "Replacing connection.");
        IsoDepConnection toClose = null;
        synchronized (syncObj) {
            toClose = innerConnected ? innerConnection : null;
            innerConnection = isoDepConnection;
            innerConnected = false;
            syncObj.notifyAll();
        }
        // The old connection is closed after the lock is released. If that close fails, the new
        // connection is already in place when the exception is thrown.
        if (toClose != null) {
            try
            {
                toClose.close();
            }
            catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void setTimeout(int timeout) {
        synchronized (syncObj) {
            this.timeoutMilliseconds = timeout;
            // Without an inner connection the value is only stored and applied on its next
            // connect.
            if (innerConnection != null) {
                innerConnection.setTimeout(timeout);
            }
        }
    }

    @Override
    public byte[] transceive(final byte[] apdu) throws IOException {
        boolean innerConnected;
        IsoDepConnection innerConnection;
        Integer timeoutMilliseconds;

        synchronized (syncObj) {
            if (!outerConnected)
                throw new IllegalStateException();
            // Blocks until replaceConnection supplies a connection or close is called. An
            // interrupt is rethrown unchecked.
            while ((this.innerConnection == null) && !closed) {
                try
                {
                    syncObj.wait();
                }
                catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            if (closed)
                throw new IOException("Connection closed.");

            // Store local state.
            innerConnected = this.innerConnected;
            innerConnection = this.innerConnection;
            timeoutMilliseconds = this.timeoutMilliseconds;

            // Optimistically set the inner connected state.
            this.innerConnected = true;
        }

        try {
            // Connect and timeout setup run outside the lock, only on the first transceive after
            // an inner connection was installed.
            if (!innerConnected) {
                innerConnection.connect();
                if (this.timeoutMilliseconds != null)
                    innerConnection.setTimeout(timeoutMilliseconds.intValue());
            }
            return innerConnection.transceive(apdu);
        }
        catch (IOException transceiveException) {
            Log.i(LOG_TAG, "Transceive error: " + transceiveException.getMessage());
            Log.d(LOG_TAG, "Transceive error.", transceiveException);

            try {
                // Open a new connection and transceive again.
                innerConnection.close();
                innerConnection.connect();
                // Reconnected. So we can continue without error.
                return innerConnection.transceive(apdu);
            }
            catch (Exception reconnectException) {

                // The connection is dropped only if it was not replaced meanwhile; hasConnection
                // then returns false until a new tag is handed in.
                Log.i(LOG_TAG, "Couldn't reestablish connection.", reconnectException);
                try {
                    innerConnection.close();
                }
                catch (Exception closeException) {
                    Log.w(LOG_TAG, "Couldn't close connection.", closeException);
                }

                // Cleanup for reconnection.
                synchronized (syncObj) {
                    // Ensure that the reconnection failed and the current inner connection really
                    // matches the failed connection that we tried to reconnect.
                    if (this.innerConnection == innerConnection) {
                        // Indicate that we need to reconnect.
                        this.innerConnection = null;
                        this.innerConnected = false;
                    }
                }

                // Indicate to the outside that we recognized that the connection/the tag is currently
                // temporarily/probably not usable (anymore).
                throw new TagTemporarilyLostException(transceiveException);
            }
        }
    }
}

/*
 * Decorators and adapters that join the app's several connection kinds: synchronous NDEF, ISO-DEP
 * and raw data connections, and promise-based async and TLCP message connections. The applyLogging
 * overloads wrap a connection so that each call is written to the debug log under a per-wrapper
 * sequence number. asAsyncDataConnection splits each blocking transceive into a transmit/receive
 * pair linked by one stored response promise, so callers must alternate transmit and receive. The
 * NDEF helpers connect, run work on a worker and close again, or force a disconnection and swallow
 * its errors. switchScheduler re-routes every async call onto a given scheduler.
 */
package net.dalsalix.mc.utils;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.AsyncScheduler;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.utils.Action;
import com.zallevo.mobile.utils.Func;
import com.zallevo.mobile.utils.Func1;

import java.io.IOException;

import net.dalsalix.mc.nfc.AsyncDataConnection;
import net.dalsalix.mc.tlcp.TlcpMessageConnection;
import net.dalsalix.mc.tlcp.codec.CodecUtils;
import net.dalsalix.nfc.DataConnection;
import net.dalsalix.nfc.Disconnectable;
import net.dalsalix.nfc.DisconnectableNdefConnection;
import net.dalsalix.nfc.IsoDepConnection;
import net.dalsalix.nfc.NdefConnection;
import net.dalsalix.nfc.Utils;

public class ConnectionUtils
{
    private static final String LOG_TAG = "ConnectionUtils";

    /**
     * Static counter for async logging wrappers. Each applyLogging(AsyncDataConnection) call takes
     * the next value (0, 1, 2, …) so log lines from different wrappers can be told apart.
     */
    private static int loggingAsyncDataConnectionVersion = 0;

    public static AsyncDataConnection applyLogging(final AsyncDataConnection connection)
    {
        // A null connection yields null rather than a wrapper, so callers can pass optional
        // connections through unchanged.
        if (connection == null)
            return null;

        final int version = loggingAsyncDataConnectionVersion++;

        return new AsyncDataConnection()
        {
            // Logs the start, with the outgoing payload if given. It runs the call through
            // Async.firstAsync and logs a failure on the UI thread before rethrowing it, so the
            // caller still sees the rejection. On success it logs completion, with extLog applied
            // to the result, and passes the result through unchanged. extLog is evaluated only on
            // success.
            private <TOut> Promise<TOut> execAsync(
                    final Func<Promise<TOut>, RuntimeException> call,
                    final String name,
                    final String log,
                    final Func1<TOut, String, RuntimeException> extLog)
            {
                this.log(name + " start" + (log != null ? " Out: " + log : ""));

                return Async.firstAsync(call)
                        .<TOut>catchOnUi(e -> {
                            this.log(name + " failed. " + e);
                            // Rethrowing keeps the returned promise rejected; returning here would
                            // turn the failure into a success.
                            throw e;
                        })
                        .continueOnUi(r -> {
                            this.log(name + " completed" + (extLog != null ? "In: " + extLog.invoke(r) : ""));
                            return r;
                        });
            }

            private void log(String msg)
            {
                Log.d(LOG_TAG, "AsyncDataConnection " + version + ": " + msg);
            }

            @Override
            public Promise<Void> closeAsync()
            {
                return execAsync(connection::closeAsync, "closeAsync", null, null);
            }

            @Override
            public Promise<Void> connectAsync(CancellationToken cancellationToken)
            {
                return execAsync(() -> connection.connectAsync(cancellationToken), "connectAsync", null, null);
            }

            @Override
            public Promise<byte[]> receiveAsync(CancellationToken cancellationToken)
            {
                // Received bytes are only known after completion, so they are hex-formatted by
                // extLog rather than passed as the start text.
                return execAsync(() -> connection.receiveAsync(cancellationToken), "receiveAsync", null, r -> CodecUtils.toHex(r));
            }

            @Override
            public Promise<Void> transmitAsync(byte[] message, CancellationToken cancellationToken)
            {
                // The outgoing message is hex-formatted eagerly, before the transmit starts, and
                // appears in the start line.
                return execAsync(() -> connection.transmitAsync(message, cancellationToken), "transmitAsync", CodecUtils.toHex(message), null);
            }
        };
    }

    /**
     * Shared by the IsoDepConnection and NdefConnection wrappers, so their numbers form a single
     * sequence. For example, wrapping an ISO-DEP and then an NDEF connection gives 0 and 1.
     */
    private static int loggingConnectionVersion = 0;

    public static IsoDepConnection applyLogging(final IsoDepConnection connection)
    {
        if (connection == null)
            return null;

        final int version = loggingConnectionVersion++;

        return new IsoDepConnection()
        {
            private void log(String msg)
            {
                Log.d(LOG_TAG, "IsoDepConnection " + version + ": " + msg);
            }

            @Override
            public void close()
                    throws IOException
            {
                // Each synchronous wrapper method logs before and after the delegate call. On
                // IOException it logs the message and rethrows the same exception, so behaviour
                // seen by the caller is unchanged.
                log("Closing.");
                try
                {
                    connection.close();
                    log("Closed.");
                }
                catch (IOException e)
                {
                    log("Couldn't close. " + e.getMessage());
                    throw e;
                }
            }

            @Override
            public void connect()
                    throws IOException
            {
                log("Connecting.");
                try
                {
                    connection.connect();
                    log("Connected.");
                }
                catch (IOException e)
                {
                    log("Couldn't connect. " + e.getMessage());
                    throw e;
                }
            }

            @Override
            public String describe()
            {
                // The "log->" prefix lets a description show how many logging layers wrap the
                // underlying connection.
                return "log->" + connection.describe();
            }

            @Override
            public int getTimeout()
            {
                // Timeout reads are forwarded without logging; only setTimeout is logged.
                return connection.getTimeout();
            }

            @Override
            public void setTimeout(int timeout)
            {
                log("Setting timeout to " + timeout + " ms.");
                connection.setTimeout(timeout);
            }

            @Override
            public byte[] transceive(byte[] data)
                    throws IOException
            {
                // Null data is logged as "<null>" but still passed to the delegate, which decides
                // how to handle it.
                log("out: " + (data == null ? "<null>" : Utils.bytesToHexString(data)));
                try
                {
                    byte[] result = connection.transceive(data);
                    log("in:  " + (result == null ? "<null>" : Utils.bytesToHexString(result)));
                    return result;
                }
                catch (IOException e)
                {
                    log("Error: " + e.getMessage());
                    throw e;
                }
            }
        };
    }

    public static NdefConnection applyLogging(final NdefConnection connection)
    {
        if (connection == null)
            return null;

        final int version = loggingConnectionVersion++;

        return new NdefConnection()
        {
            private void log(String msg)
            {
                Log.d(LOG_TAG, "NdefConnection " + version + ": " + msg);
            }

            @Override
            public void close()
                    throws IOException
            {
                log("Closing.");
                try
                {
                    connection.close();
                    log("Closed.");
                }
                catch (IOException e)
                {
                    log("Couldn't close. " + e.getMessage());
                    throw e;
                }
            }

            @Override
            public void connect()
                    throws IOException
            {
                log("Connecting.");
                try
                {
                    connection.connect();
                    log("Connected.");
                }
                catch (IOException e)
                {
                    log("Couldn't connect. " + e.getMessage());
                    throw e;
                }
            }

            @Override
            public String describe()
            {
                return "log->" + connection.describe();
            }

            @Override
            public byte[] getCachedNdefMessage()
            {
                log("getCachedNdefMessage.");
                try
                {
                    byte[] result = connection.getCachedNdefMessage();
                    // The byte length in brackets precedes the hex dump, which helps spot
                    // truncated NDEF messages.
                    log("cached:  " + (result == null ? "<null>" : "[" + result.length + "] " + Utils.bytesToHexString(result)));
                    return result;
                }
                catch (Exception e)
                {
                    log("Couldn't getCachedNdefMessage. " + e.getMessage());
                    throw new RuntimeException(e);
                }
            }

            @Override
            public int getMaxSize()
            {
                return connection.getMaxSize();
            }

            @Override
            public byte[] getNdefMessage()
                    throws IOException
            {
                log("getNdefMessage.");
                try
                {
                    byte[] result = connection.getNdefMessage();
                    log("in:  " + (result == null ? "<null>" : "[" + result.length + "] " + Utils.bytesToHexString(result)));
                    return result;
                }
                catch (IOException e)
                {
                    log("Couldn't getNdefMessage. " + e.getMessage());
                    throw e;
                }
            }

            @Override
            public void writeNdefMessage(byte[] data)
                    throws IOException
            {
                // Unlike the read methods, a successful write logs only this outgoing line and no
                // completion line.
                log("out: " + (data == null ? "<null>" : "[" + data.length + "] " + Utils.bytesToHexString(data)));
                try
                {
                    connection.writeNdefMessage(data);
                }
                catch (IOException e)
                {
                    log("Couldn't writeNdefMessage. " + e.getMessage());
                    throw e;
                }
                catch (Exception e)
                {
                    log("Couldn't writeNdefMessage. " + "[" + e.getClass().getName() + "] " + e.getMessage());
                    throw new RuntimeException(e);
                }
            }
        };
    }

    /**
     * Turns a blocking transceive into the async transmit/receive pair. transmitAsync starts the
     * whole exchange and stores its result; receiveAsync hands that result out once.
     */
    public static AsyncDataConnection asAsyncDataConnection(final DataConnection dataConnection)
    {
        return new AsyncDataConnection()
        {
            // The in-flight or finished transceive result between transmitAsync and receiveAsync;
            // null means no response is awaited.
            private Promise<byte[]> pendingResponse = null;

            @Override
            public Promise<Void> closeAsync()
            {
                // Closing runs the blocking close through Async.executeAsync; the null return
                // becomes the Void result.
                return Async.executeAsync(() -> {
                    dataConnection.close();
                    return null;
                });
            }

            @Override
            public Promise<Void> connectAsync(CancellationToken cancellationToken)
            {
                return
                        Async.executeAsync(() -> {
                            // The token is checked only once, before the blocking connect starts;
                            // a connect already under way is not interrupted by this check.
                            cancellationToken.throwIfCancellationRequested();
                            dataConnection.connect();
                            return null;
                        })
                        .continueOnUi(r -> {
                            // After a successful connect, any response left from an earlier
                            // session is dropped, so the first transmit on the new connection is
                            // not rejected as "response pending".
                            pendingResponse = null;
                            return null;
                        });
            }

            @Override
            public Promise<byte[]> receiveAsync(CancellationToken cancellationToken)
            {
                try
                {
                    // Cancellation is checked synchronously and converted into a rejected promise,
                    // so this method reports errors only through its result.
                    cancellationToken.throwIfCancellationRequested();
                }
                catch (Exception e)
                {
                    return Async.PromiseFromException(e);
                }

                // A local copy is taken because the field is cleared before the promise is
                // returned.
                final Promise<byte[]> pendingResponse = this.pendingResponse;
                if (pendingResponse == null)
                    return Async.PromiseFromException(new IllegalStateException("no response pending"));
                // Clearing the field means each response is delivered once; a second receiveAsync
                // without a new transmit fails with "no response pending".
                this.pendingResponse = null;

                return pendingResponse.cancelable(cancellationToken, true);
            }

            @Override
            public Promise<Void> transmitAsync(byte[] message, CancellationToken cancellationToken)
            {
                // Only one exchange may be outstanding; a transmit before the previous response
                // was received is rejected.
                if (this.pendingResponse != null)
                    return Async.PromiseFromException(new IllegalStateException("response pending"));

                // The full transceive, meaning send plus reply, runs in the background. The
                // promise is stored right away, so the transmit promise below settles only once
                // the reply has arrived, and receiveAsync can be called before that.
                this.pendingResponse = Async.executeAsync(() -> {
                    cancellationToken.throwIfCancellationRequested();
                    return dataConnection.transceive(message);
                }).cancelable(cancellationToken, true);

                // If the exchange fails, drop the pending response before passing the error on.
                return pendingResponse
                        .<Void>catchOnUi(e -> {
                            // Clearing lets a later transmit start a fresh exchange instead of
                            // being rejected as "response pending".
                            this.pendingResponse = null;
                            throw e;
                        })
                        .asVoid();
            }
        };
    }

    /**
     * Models a request/response exchange on an NDEF tag as "write the request message, then read
     * the tag's current message as the reply".
     */
    public static DataConnection asDataConnection(final NdefConnection connection)
    {
        return new DataConnection()
        {
            @Override
            public void close()
                    throws IOException
            {
                connection.close();
            }

            @Override
            public void connect()
                    throws IOException
            {
                connection.connect();
            }

            @Override
            public byte[] transceive(byte[] data)
                    throws IOException
            {
                // Order matters: the read must follow the write, so that the reply reflects what
                // the tag produced after receiving the request.
                connection.writeNdefMessage(data);
                return connection.getNdefMessage();
            }
        };
    }

    /**
     * Exposes a plain DataConnection through the IsoDepConnection interface. Only connect, close
     * and transceive reach the delegate.
     */
    public static IsoDepConnection asIsoDepConnection(final DataConnection dataConnection)
    {
        return new IsoDepConnection()
        {
            @Override
            public void close()
                    throws IOException
            {
                dataConnection.close();
            }

            @Override
            public void connect()
                    throws IOException
            {
                dataConnection.connect();
            }

            @Override
            public String describe()
            {
                // The description uses the delegate's toString, since DataConnection offers no
                // describe method.
                return "DataConnectionWrapper(" + dataConnection + ")";
            }

            @Override
            public int getTimeout()
            {
                // A fixed 0 is reported because the wrapped connection has no timeout setting;
                // setTimeout below does nothing.
                return 0;
            }

            @Override
            public void setTimeout(int i)
            {
            }

            @Override
            public byte[] transceive(byte[] bytes)
                    throws IOException
            {
                return dataConnection.transceive(bytes);
            }
        };
    }

    /**
     * Presents an async data connection as a TLCP message connection. The maximum message size is
     * the fixed value supplied here, and every other call is forwarded unchanged.
     */
    public static TlcpMessageConnection asTlcpMessageConnection(
            final AsyncDataConnection asyncConnection,
            final int maxSize)
    {
        return new TlcpMessageConnection()
        {
            @Override
            public int getMaxSize()
            {
                return maxSize;
            }

            @Override
            public Promise<Void> closeAsync()
            {
                return asyncConnection.closeAsync();
            }

            @Override
            public Promise<Void> connectAsync(CancellationToken cancellationToken)
            {
                return asyncConnection.connectAsync(cancellationToken);
            }

            @Override
            public Promise<byte[]> receiveAsync(CancellationToken cancellationToken)
            {
                return asyncConnection.receiveAsync(cancellationToken);
            }

            @Override
            public Promise<Void> transmitAsync(byte[] message, CancellationToken cancellationToken)
            {
                return asyncConnection.transmitAsync(message, cancellationToken);
            }
        };
    }

    // region NDEF Helpers

    public static <T> Promise<T> connectAndRunOnWorker(
            NdefConnection connection,
            Func1<NdefConnection, T, Exception> action)
    {
        // On a worker, connects, runs the action and closes. The close is in finally, so it runs
        // whether the action returns or throws, and a close failure is only logged, so the
        // action's result or exception wins. If connect itself throws, no close is attempted,
        // because connect is outside the try.
        return Async.executeAsync(() -> {
            connection.connect();
            try
            {
                return action.invoke(connection);
            }
            finally
            {
                try
                {
                    connection.close();
                }
                catch (Exception e)
                {
                    Log.d(LOG_TAG, "Couldn't close connection.", e);
                }
            }
        });
    }

    public static Promise<Void> disconnectAsync(NdefConnection connection)
    {
        // Connections without forceDisconnection support need no work, so they resolve immediately
        // with null.
        if (!(connection instanceof Disconnectable))
            return Async.PromiseFromResult(null);

        final Disconnectable disconnectable = (Disconnectable) connection;

        return
                ConnectionUtils.<Void>connectAndRunOnWorker(connection, c -> {
                    disconnectable.forceDisconnection();
                    return null;
                })
                .catchOnUi(e -> {
                    Log.d(LOG_TAG, "forceDisconnection() raised an exception - nothing to worry about.");
                    return null;
                });
    }

    public static DisconnectableNdefConnection makeDisconnectable(NdefConnection connection, Action<IOException> onDisconnect)
    {
        // Forwards every NdefConnection call unchanged and adds forceDisconnection, which runs the
        // supplied callback. When the callback is null, forceDisconnection does nothing.
        return new DisconnectableNdefConnection()
        {
            @Override
            public void close() throws IOException
            {
                connection.close();
            }

            @Override
            public void connect() throws IOException
            {
                connection.connect();
            }

            @Override
            public String describe()
            {
                return connection.describe();
            }

            @Override
            public void forceDisconnection() throws IOException
            {
                if (onDisconnect != null)
                    onDisconnect.invoke();
            }

            @Override
            public byte[] getCachedNdefMessage()
            {
                return connection.getCachedNdefMessage();
            }

            @Override
            public int getMaxSize()
            {
                return connection.getMaxSize();
            }

            @Override
            public byte[] getNdefMessage() throws IOException
            {
                return connection.getNdefMessage();
            }

            @Override
            public void writeNdefMessage(byte[] bytes) throws IOException
            {
                connection.writeNdefMessage(bytes);
            }
        };
    }

    public static <T> Promise<T> runAndDisconnectAsync(NdefConnection connection, Func<Promise<T>, RuntimeException> operation)
    {
        // firstAsync starts the operation. After it settles, success or failure, the finally step
        // forces a disconnection on the UI thread. disconnectAsync never rejects, so the cleanup
        // step adds no error of its own.
        return
                Async.firstAsync(operation)
                .finallyAsyncOnUi(() -> disconnectAsync(connection));
    }

    //endregion

    public static AsyncDataConnection switchScheduler(AsyncScheduler scheduler, AsyncDataConnection connection)
    {
        // Every call is passed to Async.switchToScheduler together with the scheduler, so the
        // delegate's method is invoked through that scheduler instead of on the calling thread.
        return new AsyncDataConnection()
        {
            @Override
            public Promise<Void> closeAsync()
            {
                return Async.switchToScheduler(scheduler, connection::closeAsync);
            }

            @Override
            public Promise<Void> connectAsync(CancellationToken cancellationToken)
            {
                return Async.switchToScheduler(scheduler, () -> connection.connectAsync(cancellationToken));
            }

            @Override
            public Promise<byte[]> receiveAsync(CancellationToken cancellationToken)
            {
                return Async.switchToScheduler(scheduler, () -> connection.receiveAsync(cancellationToken));
            }

            @Override
            public Promise<Void> transmitAsync(byte[] message, CancellationToken cancellationToken)
            {
                return Async.switchToScheduler(scheduler, () -> connection.transmitAsync(message, cancellationToken));
            }
        };
    }
}

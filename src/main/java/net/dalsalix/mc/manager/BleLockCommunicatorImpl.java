package net.dalsalix.mc.manager;

import android.util.Base64;

import com.zallevo.mobile.ble.BleLockCommunicator;
import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.AsyncScheduler;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.CancellationTokenRegistration;
import com.zallevo.mobile.concurrent.LoopResult;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.tlcp.TlcpConnection;
import com.zallevo.mobile.utils.Func1;
import com.zallevo.mobile.utils.Tuple;

import java.io.IOException;
import java.util.concurrent.Executors;

import net.dalsalix.mc.ble.GenericAsyncBluetoothDevice;
import net.dalsalix.mc.ble.TkBleIoConnectionAdapter;
import net.dalsalix.mc.ble.TkBleTransport;
import net.dalsalix.mc.ble.TkBtStream;
import net.dalsalix.mc.concurrent.AsyncDeStresser;
import net.dalsalix.mc.concurrent.AsyncSchedulers;
import net.dalsalix.mc.nfc.AsyncDataConnection;
import net.dalsalix.mc.time.ServerClock;
import net.dalsalix.mc.tlcp.TlcpMessageConnection;
import net.dalsalix.mc.tlcp.model.TransportChannel;
import net.dalsalix.mc.utils.ConnectionUtils;
import net.dalsalix.mc.utils.ExpiringMap;
import net.dalsalix.mc.utils.Holder;
import net.dalsalix.mc.utils.Log;

public class BleLockCommunicatorImpl implements BleLockCommunicator {
    /**
     * The minimum time between two command sequences on the same lock.
     */
    private static final int MIN_COMMAND_SEPARATION_TIME_MS = 250;
    /**
     * After cancellation is requested, the sequence gets this long to wind down on its own before
     * the BLE connection is closed by force.
     */
    private static final int CANCELLATION_TIMEOUT_MS = 5000;
    /**
     * Placed into bits 32 to 47 of the service UUID to form the RX characteristic UUID.
     */
    private static final int CHARACTERISTIC_IDFRAGMENT_P2C = 2;
    /**
     * Placed into bits 32 to 47 of the service UUID to form the TX characteristic UUID.
     */
    private static final int CHARACTERISTIC_IDFRAGMENT_C2P = 3;

    private static final String TAG = BleLockCommunicatorImpl.class.getSimpleName();

    private static class BleLockState {

        private final AsyncDeStresser callSeparator;

        /**
         * Initializes a new instance of the {@link BleLockState} class.
         *
         * @param callSeparator The de-stresser to be associated with the represented lock.
         */
        public BleLockState(AsyncDeStresser callSeparator) {
            this.callSeparator = callSeparator;
        }

        /**
         * Returns the de-stresser associated with this lock.
         *
         * @return The de-stresser to be associated with the represented lock.
         */
        public AsyncDeStresser getCallSeparator() {
            return this.callSeparator;
        }
    }

    public static boolean DEBUG = false;

    /**
     * Schedules all BLE calls on a single dedicated thread.
     */
    private final AsyncScheduler bleScheduler = AsyncSchedulers.fromExecutor(
            Executors.newSingleThreadExecutor(
                    runnable -> {
                        // One thread serves every lock, so BLE I/O for different locks never runs
                        // in parallel.
                        Thread thread = new Thread(runnable, "Tapkey BLE");
                        thread.setPriority(Thread.MAX_PRIORITY);
                        return thread;
                    }));

    private final ServerClock serverClock;
    private final String serviceUUID;
    private final BleLockManagerHelper helper;
    private final String txCharacterisiticUuid;
    private final String rxCharacterisiticUuid;

    /**
     * Holds the states associated with various locks.
     */
    private final ExpiringMap<String, BleLockState> lockStatesByAddress;

    /**
     * Initializes a new instance of the {@link BleLockCommunicatorImpl} class.
     *
     * @param serverClock Provides the server time.
     * @param helper      A helper class.
     * @param serviceUUID Specifies the service UUID.
     */
    public BleLockCommunicatorImpl(ServerClock serverClock, BleLockManagerHelper helper, String serviceUUID) {

        /*
        Initialize the state.
         */
        this.serverClock = serverClock;
        this.helper = helper;
        this.serviceUUID = serviceUUID;

        /*
        Parse `serviceUuid`.
         */
        Tuple<Long, Long> bits = getBitsFromUUIDString(serviceUUID);
        long uuid0 = bits.getValue1();
        long uuid1 = bits.getValue2();

        /*
        Calculate the TX/RX characteristic identifiers by substituting bits 32 to 47 of the
        service identifier with 0x0003 (TX) and 0x0002 (RX).
         */
        long txUuid0 = (uuid0 & ~0xFFFF00000000L) | (long) CHARACTERISTIC_IDFRAGMENT_C2P << 32;
        // The mask clears bits 32 to 47, which are the low 16 bits of the first UUID group. For
        // example, service "12345678-1234-5678-9abc-def987654321" gives TX
        // "12340003-1234-5678-9abc-def987654321" and RX "12340002-1234-5678-9abc-def987654321".
        long rxUuid0 = (uuid0 & ~0xFFFF00000000L) | (long) CHARACTERISTIC_IDFRAGMENT_P2C << 32;

        this.txCharacterisiticUuid = toUUIDString(txUuid0, uuid1);
        this.rxCharacterisiticUuid = toUUIDString(rxUuid0, uuid1);

        /*
        Initialize `lockStatesByAddress` s.t. an element stays around only after the last
        action until `this.MIN_COMMAND_SEPARATION_TIME_MS` has passed.
         */
        this.lockStatesByAddress = new ExpiringMap<>(MIN_COMMAND_SEPARATION_TIME_MS);
    }

    /**
     * Wraps the given connection so that connecting and closing only toggle a local flag,
     * while the underlying connection is left open.
     *
     * @param connection The connection to wrap.
     */
    private static AsyncDataConnection applyNoneClosing(AsyncDataConnection connection) {
        // Several users of one transport can open and close this wrapper without touching the real
        // link. connectAsync fails while the wrapper is already connected. receive and transmit
        // fail unless it is connected.
        return new AsyncDataConnection() {
            private boolean connected = false;

            @Override
            public Promise<Void> closeAsync() {
                // Only the local flag changes. The wrapped connection stays open.
                connected = false;
                return Async.first();
            }

            @Override
            public Promise<Void> connectAsync(CancellationToken cancellationToken) {
                if (connected) {
                    return Async.PromiseFromException(new IOException("Already connected."));
                }
                connected = true;
                return Async.first();
            }

            @Override
            public Promise<byte[]> receiveAsync(CancellationToken cancellationToken) {
                if (!connected) {
                    return Async.PromiseFromException(new IOException("Not connected."));
                }
                return connection.receiveAsync(cancellationToken);
            }

            @Override
            public Promise<Void> transmitAsync(byte[] data, CancellationToken cancellationToken) {
                if (!connected) {
                    return Async.PromiseFromException(new IOException("Not connected."));
                }
                return connection.transmitAsync(data, cancellationToken);
            }
        };
    }

    /**
     * Enables/disables debug logging for the BLE connection.
     *
     * @param enabled A value indicating whether debug logging is to be enabled.
     */
    public static void enableDebugLogging(boolean enabled) {
        BleLockCommunicatorImpl.DEBUG = enabled;
    }

    /**
     * Creates and returns an {@link AsyncDataConnection} which corresponds to the given lock.
     * This method does not connect to the lock.
     *
     * @param device The {@link GenericAsyncBluetoothDevice} instance associated with the lock.
     */
    private AsyncDataConnection getLockTransport(GenericAsyncBluetoothDevice device) {
        // A null result makes executeCommandAsync throw "lock not found".
        if (device == null) {
            return null;
        }

        AsyncDataConnection connection = new TkBtStream(new TkBleTransport(
                new TkBleIoConnectionAdapter(
                        device,
                        this.serviceUUID,
                        this.txCharacterisiticUuid,
                        this.rxCharacterisiticUuid),
                34));

        /*
        Switch TkBtStream's scheduler to our BLE-dedicated one.
         */
        connection = ConnectionUtils.switchScheduler(this.bleScheduler, connection);

        // Add logging if requested.
        if (DEBUG) {
            connection = ConnectionUtils.applyLogging(connection);
        }

        return connection;
    }

    /**
     * Parses a UUID string and returns its upper and lower 64 bits.
     */
    private static Tuple<Long, Long> getBitsFromUUIDString(final String uuid) {

        /*
        `uuid` looks like e.g. "12345678-1234-5678-9abc-def987654321"
         */
        String parts[] = uuid.split("-");
        // Exactly five dash-separated groups are required. A group that is not hex makes
        // Long.decode throw NumberFormatException.
        if (parts.length != 5) {
            throw new IllegalArgumentException("Invalid UUID string: " + uuid);
        }
        for (int i = 0; i < 5; i++) {
            // The "0x" prefix makes Long.decode read hex. Without it, a group like "0123" would be
            // read as octal.
            parts[i] = "0x" + parts[i];
        }

        /*
        Now parts looks like e.g. [0x12345678], [0x1234], [0x5678], [0x9abc], [0xdef987654321]
         */
        long uuid0 =
                (Long.decode(parts[0]) << 16 |
                        Long.decode(parts[1])) << 16 |
                        Long.decode(parts[2]);
        // The fourth group fills bits 48 to 63 and the 12-digit fifth group fills bits 0 to 47.
        long uuid1 =
                Long.decode(parts[3]) << 48 |
                        Long.decode(parts[4]);
        return new Tuple<>(uuid0, uuid1);
    }

    /**
     * Returns the low `digits` hex digits with leading zeros kept. A sentinel bit is set just
     * above them and then dropped. For example, digits(0x2A, 4) takes hex 1002a and gives "002a".
     * Works only for digits below 16.
     */
    private static String digits(long value, int digits) {
        long hi = 1L << (digits * 4);
        return Long.toHexString(hi | (value & (hi - 1))).substring(1);
    }

    /**
     * Given two longs, converts to a UUID string.
     */
    private static String toUUIDString(long uuid0, long uuid1) {

        // The mask in digits() drops sign bits from the arithmetic shifts. Output is lowercase in
        // 8-4-4-4-12 form.
        return digits(uuid0 >> 32, 8) + "-" +
                digits(uuid0 >> 16, 4) + "-" +
                digits(uuid0, 4) + "-" +
                digits(uuid1 >> 48, 4) + "-" +
                digits(uuid1, 12);
    }

    /**
     * Uses the given {@link GenericAsyncBluetoothDevice} instance to establish a connection to
     * the lock and create a {@link TlcpConnection} instance.
     *
     * @param lockAddress      The lock's Bluetooth address.
     * @param expectedLockId   The expected lock ID.
     * @param operation        The operation to execute.
     * @param cancellationToken Used to observe cancellation requests.
     * @param <TOut>           The type of the operation's result.
     * @return A {@link Promise} which settles with the operation's result.
     */
    @Override
    public <TOut> Promise<TOut> executeCommandAsync(
            String lockAddress,
            String expectedLockId,
            Func1<TlcpConnection, Promise<TOut>, RuntimeException> operation,
            CancellationToken cancellationToken) {

        // A missing address gives a failed promise. A missing device further down throws
        // synchronously instead.
        if (lockAddress == null || lockAddress.equals("")) {
            return Async.PromiseFromException(new IllegalStateException("bluetoothAddress is required"));
        }

        // Retrieve the GenericAsyncBluetoothDevice for the specified lock.
        GenericAsyncBluetoothDevice device = helper.getGenericAsyncBluetoothDeviceByAddress(lockAddress);

        // Get a BLE stream for the specified lock.
        AsyncDataConnection lockTransport = this.getLockTransport(device);

        if (lockTransport == null) {
            // We were unable to create the transport.
            throw new IllegalStateException("lock not found");
        }

        // Retrieve existing lock state or create new one.
        BleLockState lockState =  lockStatesByAddress.get(lockAddress);
        // Reusing the stored de-stresser keeps consecutive sequences on one lock at least
        // MIN_COMMAND_SEPARATION_TIME_MS apart. After the entry expires, that gap has already
        // passed, so a fresh one is enough.
        if (lockState == null) {
            AsyncDeStresser callSeparator =
                    new AsyncDeStresser(MIN_COMMAND_SEPARATION_TIME_MS, 0);
            lockState = new BleLockState(callSeparator);
        }
        // Putting the entry again also restarts its expiry.
        lockStatesByAddress.put(lockAddress, lockState);

        Holder<Long> startTimeMs = new Holder<>(0L);
        Holder<Promise> closeResult = new Holder<>();

        return lockState.getCallSeparator().runAsync(
                () -> Async.firstAsync(() -> {

                    /*
                    Keep the map item while connecting or executing the operation.
                     */
                    lockStatesByAddress.fixItem(lockAddress);

                    /*
                    Connect with retries and increasing waiting periods.
                     */
                    Holder<Integer> retryInterval = new Holder<>(
                            MIN_COMMAND_SEPARATION_TIME_MS);
                    // Up to 4 connect attempts with indices 0 to 3. The waits after failures are
                    // 500, 1000 and 2000 ms, because the interval doubles before each wait.
                    return Async
                            .forAsync(4, retry -> Async.firstAsync(
                                    () -> lockTransport.connectAsync(
                                            cancellationToken))
                                    .continueOnUi(next -> {
                                        Log.d(TAG, "connection succeeded on attempt " + retry);
                                        // A null interval tells the loop body below to break,
                                        // because the connection succeeded.
                                        retryInterval.value = null;
                                        return null;
                                    })
                                    .catchOnUi(ex -> {
                                        // Cancellation errors skip the remaining attempts.
                                        if (cancellationToken.isCancellationRequested()) {

                                            // Canceled - bypass retrying logic.
                                            throw ex;
                                        }
                                        // Index 3 is the last attempt, so its error ends the loop.
                                        if (retry >= 4 - 1) {
                                            Log.i(TAG, "failed to establish BLE connection - giving up");
                                            throw ex;
                                        }
                                        Log.i(TAG, "failed to establish BLE connection - retrying");
                                        retryInterval.value *= 2;
                                        return null;
                                    })
                                    .continueAsyncOnUi(next -> {
                                        if (retryInterval.value == null) {
                                            return Async.PromiseFromResult(LoopResult.Break);
                                        }
                                        return Async
                                                .delayAsync(retryInterval.value, cancellationToken)
                                                .asConst(LoopResult.Continue);
                                    }));
                })
                        .continueOnUi(next -> {

                            /*
                            The BLE handshake will start now. Take measurement for debug purposes.
                             */
                            startTimeMs.value = System.currentTimeMillis();
                            return null;
                        }).continueAsyncOnUi(next -> {

                            /*
                            Make sure that the connection is closed when the operation has been
                            cancelled.
                             */
                            CancellationTokenRegistration cancellationRegistration =
                                    cancellationToken.register(() -> {
                                        // closeResult is checked first, so a close that the
                                        // finally block has already started is not started again.
                                        AsyncSchedulers
                                                .current()
                                                .postDelayed(() -> {
                                                    if (closeResult.value == null) {
                                                        Log.i(TAG, "Cancellation timed out, so we force close the BLE connection.");
                                                        closeResult.value = lockTransport.closeAsync();
                                                    }
                                                }, CANCELLATION_TIMEOUT_MS);
                                    });

                    return Async.firstAsync(() -> {
                        // An empty frame is sent first. The next received frame is handed on as
                        // the lock's hello message.
                        return lockTransport.transmitAsync(new byte[0], cancellationToken);
                    }).continueAsyncOnUi(next2 -> {
                        return lockTransport.receiveAsync(cancellationToken);
                    }).continueAsyncOnUi(helloMessage -> {

                        /*
                        Adapt the transport to not close the underlying messaging transport
                        when closing. Closing is done separately once the sequence has completed.
                         */
                        AsyncDataConnection sharedLockTransport = applyNoneClosing(lockTransport);

                        /*
                        Process the received hello message.
                         */
                        TlcpMessageConnection messageConnection =
                                ConnectionUtils.asTlcpMessageConnection(sharedLockTransport, 598);
                        // Built on the non-closing wrapper, so closing the TLCP side leaves the
                        // BLE link open. The real close happens once, in the final block.
                        TlcpConnection tlcpConnection =
                                new TlcpConnection(serverClock, messageConnection, TransportChannel.BLE);

                        tlcpConnection.processHelloMessage(helloMessage);

                        /*
                        Now that the lock's public ID is known, make sure it's correct.
                         */
                        if (expectedLockId != null && !expectedLockId.equals(Base64.encodeToString(
                                tlcpConnection.getSession().getPublicState().getId(), Base64.NO_WRAP))) {
                            // A lock with a different ID resolves with null and the operation is
                            // not run. A null expectedLockId skips the check. IDs are compared as
                            // NO_WRAP Base64.
                            return Async.PromiseFromResult(null);
                        }

                        return operation.invoke(tlcpConnection);
                    })
                            .finallyOnUi(() -> {
                                // Runs on success and on failure. A cancellation after completion
                                // therefore schedules no force close.
                                cancellationRegistration.close();
                            });
                }).finallyAsyncOnUi(() -> {
                    // The entry starts expiring only now, so the separation time counts from the
                    // end of this sequence.
                    lockStatesByAddress.unfixItem(lockAddress);
                    long elapsedTime = System.currentTimeMillis()
                            - startTimeMs.value;
                    Log.d(TAG, "BLE communication sequence w/o connect took "
                            + elapsedTime + " ms.");
                    // Returning the close promise makes the whole sequence settle only after the
                    // link is closed. This holds whether the close was forced or normal.
                    if (closeResult.value == null) {
                        closeResult.value = lockTransport.closeAsync();
                    }
                    return closeResult.value;
                }), cancellationToken);
    }
}

/*
 * Builds wrappers that keep an ISO-DEP tag link alive on Android. Which wrapper is used depends on
 * whether an NXP contactless stack is present, on the OS version and on whether the tag's hidden
 * service can be reached by reflection. Both keep-alive wrappers work the same way: connect starts
 * one background thread that, under the same lock as transceive, pings the tag whenever no
 * exchange has happened for one ping interval, and it stops once the connection is closed, has
 * been idle for over 30 seconds, or is interrupted. The pinging wrapper sends empty APDUs, while
 * the reflective one calls connect on the tag service. The reader-mode helpers tell callers which
 * reader settings go with this.
 */
package net.dalsalix.mc.nfc;

import android.content.Context;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.os.Build;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.dalsalix.desfire.DesfireUtils;
import net.dalsalix.mc.utils.Log;
import net.dalsalix.nfc.IsoDepConnection;

/**
 * Android specific workarounds for common NFC-related bugs.
 */
public class NfcWorkarounds {
    private static final String LOG_TAG = "NfcWorkarounds";

    /**
     * If the requested presence check interval is at least this value, the pinging workaround is not applied.
     */
    private static final long PRESENCE_CHECK_WOKRAROUND_THRESHOLD_MS = 500;

    /**
     * Presence check delay used in reader mode on devices without an NXP contactless stack.
     */
    private static final int CARD_PRESENCE_CHECK_INTERVAL_MS = 750;
    /**
     * Presence check interval used by the pinging workaround if none was requested.
     */
    private static final long DEFAULT_PRESENCE_CHECK_INTERVAL_MS = 125;

    /**
     * Maximum time we do not send any data before just stopping to send any keep-alive packages.
     */
    private static final long MAX_CONNECTION_IDLE_TIME_MS = 30 * 1000;

    /**
     * Wraps the connection so that the tag is pinged periodically while the connection is open,
     * if the workaround is required on this device.
     */
    public static IsoDepConnection applyNfcPresenceCheckWorkaroundPinging(Context context, final IsoDepConnection connection, Long presenceCheckIntervalMs) {
        // A null interval selects the default; zero or a negative value is rejected even when no
        // wrapper would be applied.
        if (presenceCheckIntervalMs != null && presenceCheckIntervalMs <= 0) {
            throw new IllegalArgumentException();
        }

        if (connection == null) {
            return null;
        }

        // The same object is returned when the workaround is not needed, so callers always receive
        // a usable connection.
        if (!isWorkaroundForPresenceCheckBugRequired(context, presenceCheckIntervalMs)) {
            return connection;
        }

        // Pings somewhat earlier than the requested interval: the larger of the interval minus 100
        // ms and half the interval, but at least 1 ms. Examples: null uses 125, giving max(25, 62)
        // = 62; 400 gives max(300, 200) = 300; 1 gives max(-99, 0) = 0, which is raised to 1.
        final long pingInterval = Math.max(1, Math.max(
                (long)(presenceCheckIntervalMs == null ? DEFAULT_PRESENCE_CHECK_INTERVAL_MS : presenceCheckIntervalMs) - 100,
                (long)(presenceCheckIntervalMs == null ? DEFAULT_PRESENCE_CHECK_INTERVAL_MS : presenceCheckIntervalMs) / 2));

        return new IsoDepConnection() {
            // Held by transceive and by each pass of the ping loop, so a ping never interleaves
            // with an application exchange.
            private final Lock syncLock = new ReentrantLock();
            // Volatile so that close can read and clear it without taking the lock.
            private volatile boolean open;

            // Replaced on every connect; a ping thread compares its own executor with this field
            // to notice that it belongs to an older session.
            private ExecutorService pingExecutor;

            // Time of the last application transceive, used to stop pinging after 30 s of
            // idleness.
            private long lastDataTime;
            // Time of the last exchange or ping; the next ping is due one interval after it.
            private long lastContactTime;

            @Override
            public void close() throws IOException {
                if (!open) {
                    return;
                }

                // Cleared before the tag is closed, so the ping thread exits at its next check
                // instead of pinging a closing connection.
                open = false;

                if (syncLock.tryLock()) {
                    try {
                        syncLock.newCondition().signalAll();
                    } finally {
                        syncLock.unlock();
                    }
                }

                try {
                    connection.close();
                } finally {
                    // Wait only briefly for the ping thread to terminate.
                    pingExecutor.shutdown();
                    try {
                        // Example: with a 62 ms interval, close blocks for at most 124 ms. The
                        // thread is not interrupted; if it is still waiting, it exits later when
                        // it sees that open is false.
                        pingExecutor.awaitTermination(pingInterval * 2, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        // Not doing anything here.
                    }
                }
            }

            private void runPingThread(ExecutorService executor) {
                while(true) {
                    syncLock.lock();
                    try {

                        // Checked under the lock on every pass, so after close or a reconnect this
                        // thread ends within one wait.
                        if (executor != pingExecutor || !open) {
                            break;
                        }

                        long now = System.currentTimeMillis();

                        // Once the application has sent nothing for over 30 s, the thread ends and
                        // does not come back until the next connect.
                        if ((now - lastDataTime) > MAX_CONNECTION_IDLE_TIME_MS) {
                            break;
                        }

                        // Time until the next ping, capped at one interval. Example: with an
                        // interval of 62 and the last contact 40 ms ago, this gives min(62, 22) =
                        // 22 ms; a transceive that updates lastContactTime pushes the ping further
                        // out.
                        long waitMs = Math.min(pingInterval, lastContactTime + pingInterval - now);

                        if (waitMs <= 0) {
                            try {
                                // The empty command is sent only to touch the tag, and its reply
                                // is discarded.
                                connection.transceive(new byte[0]);
                            } catch (TagLostException ex) {
                                // A lost tag ends the thread; any other failure still counts as
                                // contact below.
                                Log.w(LOG_TAG, "Tag lost while expecting the connection to be open. Terminanting bugfix thread.");
                                break;
                            } catch (Exception ex) {
                                // Ignore any other exception.
                            }

                            lastContactTime = System.currentTimeMillis();

                        } else {
                            try {
                                // Awaiting releases the lock, which lets transceive run while this
                                // thread sleeps.
                                syncLock.newCondition().await(waitMs, TimeUnit.MILLISECONDS);

                            } catch (InterruptedException e) {
                                // An interrupt ends the thread.
                                break;
                            }
                        }

                    } finally  {
                        syncLock.unlock();
                    }
                }
            }

            @Override
            public void connect() throws IOException {
                // Checked once before creating an executor and again under the lock, so a second
                // connect is rejected.
                if (open) {
                    throw new IllegalStateException();
                }

                final ExecutorService newPingExecutor = Executors.newSingleThreadExecutor();

                syncLock.lock();
                try {
                    if (open) {
                        throw new IllegalStateException();
                    }

                    // If connecting throws, open stays false, the new executor is never published
                    // and no thread is started, because the exception skips the execute call
                    // below.
                    connection.connect();

                    open = true;

                    // Both clocks start now, so the first ping comes one interval after connect.
                    lastContactTime = lastDataTime = System.currentTimeMillis();

                    pingExecutor = newPingExecutor;
                } finally {
                    syncLock.unlock();
                }

                // Start ping thread.
                newPingExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Runs outside the lock; the thread is given its own executor so it can
                        // tell whether a later connect has replaced it.
                        runPingThread(newPingExecutor);
                    }
                });
            }

            @Override
            public String describe() {
                return "applyNfcPresenceCheckWorkaround->" + connection.describe();
            }

            @Override
            public int getTimeout() {
                return connection.getTimeout();
            }

            @Override
            public void setTimeout(int timeout) {
                connection.setTimeout(timeout);
            }

            @Override
            public byte[] transceive(byte[] data) throws IOException {
                syncLock.lock();
                try {
                    // The lock keeps pings out for the whole exchange.
                    byte[] result = connection.transceive(data);

                    if (!open) {
                        syncLock.newCondition().signalAll();
                    }

                    return result;
                } finally {
                    // Updated even when the exchange throws, so a failed call also resets the idle
                    // timer and postpones the next ping.
                    lastDataTime = lastContactTime = System.currentTimeMillis();
                    syncLock.unlock();
                }
            }
        };

    }

    /**
     * Wraps the connection so that a dummy connect is issued on the reflected tag service periodically
     * while the connection is open.
     */
    private static IsoDepConnection applyNfcPresenceCheckWorkaroundReflective(Context context, Tag tag, final IsoDepConnection connection) {
        if (connection == null) {
            return null;
        }

        // The connection is returned unchanged when the hidden tag service cannot be reached.
        final ReflectedTagService tagService = tryGetTagService(tag);

        if (tagService == null) {
            return connection;
        }

        // Fixed 62 ms ping interval, so close waits at most 124 ms for the thread to end.
        final long pingInterval = Math.max(1, (long) 62);

        return new IsoDepConnection() {
            private final Lock syncLock = new ReentrantLock();
            private volatile boolean open;

            private ExecutorService pingExecutor;

            private long lastDataTime;
            private long lastContactTime;
            // Limits a failing dummy connect to one warning per wrapper, since it may fail on
            // every ping.
            private boolean issuedNotSupportedWarning = false;

            @Override
            public void close() throws IOException {
                if (!open) {
                    return;
                }

                open = false;

                if (syncLock.tryLock()) {
                    try {
                        syncLock.newCondition().signalAll();
                    } finally {
                        syncLock.unlock();
                    }
                }

                try {
                    connection.close();
                } finally {
                    // Wait only briefly for the ping thread to terminate.
                    pingExecutor.shutdown();
                    try {
                        pingExecutor.awaitTermination(pingInterval * 2, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        // Not doing anything here.
                    }
                }
            }

            private void runPingThread(ExecutorService executor) {
                while(true) {
                    syncLock.lock();
                    try {

                        if (executor != pingExecutor || !open) {
                            break;
                        }

                        long now = System.currentTimeMillis();

                        if ((now - lastDataTime) > MAX_CONNECTION_IDLE_TIME_MS) {
                            break;
                        }

                        long waitMs = Math.min(pingInterval, lastContactTime + pingInterval - now);

                        if (waitMs <= 0) {
                            try {
                                // Pings through the tag service instead of sending an APDU, with
                                // technology -1. A failure is logged once and is otherwise treated
                                // as a contact, so the timing stays the same.
                                tagService.connect(-1);
                            } catch (Exception e) {
                                if (!issuedNotSupportedWarning) {
                                    Log.w(LOG_TAG, "Couldn't execute a dummy connect.", e);
                                    issuedNotSupportedWarning = true;
                                }
                            }

                            lastContactTime = System.currentTimeMillis();

                        } else {
                            try {
                                // As in the pinging wrapper, the wait releases the lock so
                                // application exchanges can run.
                                syncLock.newCondition().await(waitMs, TimeUnit.MILLISECONDS);

                            } catch (InterruptedException e) {
                                break;
                            }
                        }

                    } finally  {
                        syncLock.unlock();
                    }
                }
            }

            @Override
            public void connect() throws IOException {
                if (open) {
                    throw new IllegalStateException();
                }

                final ExecutorService newPingExecutor = Executors.newSingleThreadExecutor();

                syncLock.lock();
                try {
                    if (open) {
                        throw new IllegalStateException();
                    }

                    connection.connect();

                    open = true;

                    lastContactTime = lastDataTime = System.currentTimeMillis();

                    pingExecutor = newPingExecutor;
                } finally {
                    syncLock.unlock();
                }

                // Start ping thread.
                newPingExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        runPingThread(newPingExecutor);
                    }
                });
            }

            @Override
            public String describe() {
                return "applyNfcPresenceCheckWorkaround->" + connection.describe();
            }

            @Override
            public int getTimeout() {
                return connection.getTimeout();
            }

            @Override
            public void setTimeout(int timeout) {
                connection.setTimeout(timeout);
            }

            @Override
            public byte[] transceive(byte[] data) throws IOException {
                syncLock.lock();
                try {
                    byte[] result = connection.transceive(data);

                    if (!open) {
                        syncLock.newCondition().signalAll();
                    }

                    return result;
                } finally {
                    // Updated even on failure, which resets both the idle limit and the ping
                    // schedule.
                    lastDataTime = lastContactTime = System.currentTimeMillis();
                    syncLock.unlock();
                }
            }
        };

    }

    public static IsoDepConnection applyNfcWorkarounds(Context context, Tag tag, IsoDepConnection connection, Long presenceCheckIntervalMs, boolean translateDesfireToIso) {
        // Only the reflective keep-alive is applied here, and only without an NXP stack; the tag
        // service is looked up once for this check and again inside the wrapper.
        if (!hasNxpStack(context) && isReflectiveWorkaroundForPresenceCheckBugPossible(tag)) {
            connection = applyNfcPresenceCheckWorkaroundReflective(context, tag, connection);
        }

        // DESFire translation is applied last, to the keep-alive-wrapped connection when a wrapper
        // was added.
        return translateDesfireToIso ? DesfireUtils.translateDesfireToIso(connection) : connection;
    }

    /**
     * Gets the presence check delay that shall be applied in reader mode.
     * If <code>null</code> is returned, no override shall be applied.
     */
    public static Integer getReaderModePresenceCheckDelayOverride(Context context) {
        // With an NXP stack no override is given; otherwise reader mode should check for the card
        // every 750 ms.
        if (hasNxpStack(context)) {
            return null;
        }

        return CARD_PRESENCE_CHECK_INTERVAL_MS;
    }

    /**
     * Returns whether or not there is an NXP contactless stack.
     */
    private static boolean hasNxpStack(Context context) {
        // Detected through the platform feature flag com.nxp.mifare.
        return context.getPackageManager().hasSystemFeature("com.nxp.mifare");
    }

    /**
     * Evaluates whether or not NFC reader mode must be used for cards.
     */
    public static boolean isReaderModeRequiredForCards(Context context, Tag tag) {
        // True only on KitKat or newer, without an NXP stack, and when the reflective keep-alive
        // cannot be used.
        return !hasNxpStack(context) &&
                !isReflectiveWorkaroundForPresenceCheckBugPossible(tag) &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * Returns whether the tag service can be accessed via reflection.
     */
    private static boolean isReflectiveWorkaroundForPresenceCheckBugPossible(Tag tag) {
        return tryGetTagService(tag) != null;
    }

    private static boolean isWorkaroundForPresenceCheckBugRequired(Context context, Long presenceCheckIntervalMs) {
        // Example: an interval of exactly 500 ms fails the strict less-than test, so no pinging
        // wrapper is applied.
        return
                // We only use this workaround if the requested interval is lower than our workaround threshold.
                (presenceCheckIntervalMs == null || presenceCheckIntervalMs < PRESENCE_CHECK_WOKRAROUND_THRESHOLD_MS) &&
                // Not applied on devices with an NXP contactless stack.
                !hasNxpStack(context) &&
                // We only apply the workaround on devices running on pre-KitKat.
                Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
    }

    /**
     * Wraps the connect method of the tag service obtained via reflection.
     */
    private interface ReflectedTagService {
        /**
         * Returns the int result of the hidden connect call.
         */
        int connect(int technology);
    }

    private static ReflectedTagService tryGetTagService(final Tag tag) {
        try {
            // An absent hidden method makes getMethod throw, and the catch below turns that into a
            // null result with a warning.
            Method getTagServiceMethod = Tag.class.getMethod("getTagService");
            if (getTagServiceMethod == null) {
                return null;
            }

            Method getServiceHandleMethod = Tag.class.getMethod("getServiceHandle");
            if (getServiceHandleMethod == null) {
                return null;
            }

            final Object tagServiceObject = getTagServiceMethod.invoke(tag);
            if (tagServiceObject == null) {
                return null;
            }

            // The handle is read once here and reused by every later connect call through the
            // returned wrapper.
            final Object serviceHandle = getServiceHandleMethod.invoke(tag);

            // Looked up on the runtime class of the service object, taking the handle and a
            // technology code.
            final java.lang.reflect.Method connectMethod = tagServiceObject.getClass().getMethod("connect", int.class, int.class);
            if (connectMethod == null) {
                return null;
            }

            return new ReflectedTagService() {
                @Override
                public int connect(int technology) {
                    Object result;
                    try {
                        result = connectMethod.invoke(tagServiceObject, serviceHandle, technology);
                    } catch (Exception ex) {
                        // Reflection failures, including exceptions thrown by the service itself,
                        // come out unchecked; the reflective wrapper's ping loop catches them.
                        throw new RuntimeException(ex);
                    }
                    // The boxed Integer returned by invoke is unboxed into the int result.
                    return (Integer) result;
                }
            };
        } catch (Exception e) {
            Log.w(LOG_TAG, "Couldn't get tag service via reflection.", e);
            return null;
        }
    }
}

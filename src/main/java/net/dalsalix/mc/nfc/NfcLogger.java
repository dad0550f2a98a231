/*
 * Wraps ISO-DEP and NDEF connections so that each tag operation is timed and recorded in a shared,
 * process-wide event log, and exposes a snapshot of that log. Each applyLogging overload returns
 * an anonymous wrapper that forwards calls to the given connection. Operations that talk to the
 * tag go through a private execute helper, which runs the call, measures it and appends one event
 * through addEvent, even when the call throws. The log is a static list that keeps only the newest
 * 100 events; it is guarded by its own monitor, so wrappers on any thread and getLogEvents readers
 * all share it.
 */
package net.dalsalix.mc.nfc;

import com.zallevo.mobile.utils.Func;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import net.dalsalix.mc.model.NdefEvent;
import net.dalsalix.nfc.IsoDepConnection;
import net.dalsalix.nfc.NdefConnection;

/**
 * Utility class for logging NDEF and ISO DEP communication.
 */
public class NfcLogger {

    /**
     * Holds the oldest event first, and also serves as the lock object for every read and write of
     * the log.
     */
    private static final LinkedList<NdefEvent> logEvents = new LinkedList<>();

    /**
     * Handed out when a connection is wrapped, so all events of one wrapped connection carry the
     * same number; it grows by one for each non-null connection wrapped.
     */
    private static int sequenceNo = 0;

    private static void addEvent(NdefEvent event) {

        // Appends first and then trims from the front, so the 101st event pushes out the oldest
        // one and the size stays at 100.
        synchronized (logEvents) {
            logEvents.add(event);

            while (logEvents.size() > 100) {
                logEvents.removeFirst();
            }
        }
    }

    /**
     * Rethrows the given throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the cast is erased, so a checked
        // exception escapes without a throws clause. The RuntimeException return type only lets
        // callers write throw sneakyThrow(ex), so the compiler sees that branch end.
        throw (T) thrown;
    }

    public static IsoDepConnection applyLogging(final IsoDepConnection connection) {
        if (connection == null) {
            return null;
        }

        final int sequence = sequenceNo++;

        return new IsoDepConnection() {
            @Override
            public void close() {
                execute("close", null, null, new Func<byte[],IOException>() {
                    @Override
                    public byte[] invoke() throws IOException {
                        connection.close();
                        return null;
                    }
                });
            }

            @Override
            public void connect() {
                // The wrapper's own describe() is logged as the comment, so the connect event
                // shows the whole chain of wrapped connections.
                execute("connect", describe(), null, new Func<byte[],IOException>() {
                    @Override
                    public byte[] invoke() throws IOException {
                        connection.connect();
                        return null;
                    }
                });
            }

            @Override
            public String describe() {
                return "NfcDataConnectionLogger->" + connection.describe();
            }

            // Timeout access is forwarded without creating a log event.
            @Override
            public int getTimeout() {
                return connection.getTimeout();
            }

            @Override
            public void setTimeout(int timeout) {
                connection.setTimeout(timeout);
            }

            @Override
            public byte[] transceive(final byte[] data) {
                // The sent bytes are logged as outbound data and the tag's reply as the result.
                return execute("transceive", null, data, () -> connection.transceive(data));
            }

            /**
             * Executes an operation against the encapsulated connection and adds information about the request, response,
             * execution time and other details to the event log.
             */
            private byte[] execute(String command, String comment, byte[] outboundData, Func<byte[],IOException> exceptionHandler) {
                Exception e = null;
                boolean success = false;
                Date startTime = new Date();
                long startTimeNs = System.nanoTime();
                byte[] result = null;

                try {
                    // If the call throws, result stays null, so the event records no response.
                    result = exceptionHandler.invoke();
                    success = true;
                    return result;
                } catch(RuntimeException ex) {
                    e = ex;
                    throw ex;
                } catch(IOException ex) {
                    e = ex;
                    // The wrapper methods declare no IOException, so it is rethrown unchecked
                    // after being noted for the log.
                    throw sneakyThrow(ex);
                } finally {
                    // Example: a call lasting 2,500,000 ns is logged with a duration of 2.5 ms.
                    // The start is nanoTime converted to milliseconds, which only has meaning
                    // relative to other events.
                    long durationNs = (System.nanoTime() - startTimeNs);

                    addEvent(new NdefEvent(sequence, startTime, ((double)startTimeNs) / 1000000, ((float)durationNs) / 1000000, success,
                            outboundData, result, null, command, e == null ? null : e.toString(), comment));
                }
            }
        };
    }

    public static NdefConnection applyLogging(final NdefConnection connection) {
        if (connection == null) {
            return null;
        }

        final int sequence = sequenceNo++;

        return new NdefConnection() {
            @Override
            public void close() {
                execute("close", null, null, new Func<byte[],IOException>() {
                    @Override
                    public byte[] invoke() throws IOException {
                        connection.close();
                        return null;
                    }
                });
            }

            @Override
            public void connect() {
                execute("connect", describe(), null, new Func<byte[],IOException>() {
                    @Override
                    public byte[] invoke() throws IOException {
                        connection.connect();
                        // Returning the cached message makes the NDEF content read during connect
                        // show up as this event's data.
                        return connection.getCachedNdefMessage();
                    }
                });
            }

            @Override
            public String describe() {
                return "NfcLogger->" + connection.describe();
            }

            @Override
            public byte[] getCachedNdefMessage() {
                // Served straight from the underlying cache with no log entry, unlike
                // getNdefMessage.
                return connection.getCachedNdefMessage();
            }

            @Override
            public int getMaxSize() {
                return connection.getMaxSize();
            }

            @Override
            public byte[] getNdefMessage() {
                return execute("get", null, null, new Func<byte[],IOException>() {
                    @Override
                    public byte[] invoke() throws IOException {
                        return connection.getNdefMessage();
                    }
                });
            }

            @Override
            public void writeNdefMessage(byte[] message) {
                execute("write", null, message, new Func<byte[],IOException>() {
                    @Override
                    public byte[] invoke() throws IOException {
                        connection.writeNdefMessage(message);
                        // Returning the written bytes makes execute log them as the result when
                        // the write succeeds.
                        return message;
                    }
                });
            }

            /**
             * Executes an operation against the encapsulated connection and adds information about the request, response,
             * execution time and other details to the event log.
             */
            private byte[] execute(String command, String comment, byte[] outboundData, Func<byte[],IOException> exceptionHandler) {
                Exception e = null;
                boolean success = false;
                Date startTime = new Date();
                long startTimeNs = System.nanoTime();
                byte[] result = null;

                try {
                    result = exceptionHandler.invoke();
                    success = true;
                    return result;
                } catch(RuntimeException ex) {
                    e = ex;
                    throw ex;
                } catch(IOException ex) {
                    e = ex;
                    throw sneakyThrow(ex);
                } finally {
                    long durationNs = (System.nanoTime() - startTimeNs);

                    // Unlike the ISO-DEP variant, the data goes into a single slot: the returned
                    // bytes on success, otherwise the outbound bytes, so a failed write still
                    // records what was sent.
                    addEvent(new NdefEvent(sequence, startTime, ((double)startTimeNs) / 1000000, ((float)durationNs) / 1000000, success,
                            null, null, success ? result : outboundData, command, e == null ? null : e.toString(), comment));
                }
            }
        };
    }

    public static List<NdefEvent> getLogEvents() {

        synchronized (logEvents) {
            // Copies under the lock, so callers can iterate without holding up loggers or seeing
            // concurrent changes; the oldest event comes first.
            return new ArrayList<>(logEvents);
        }
    }

}

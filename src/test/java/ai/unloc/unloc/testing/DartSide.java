package ai.unloc.unloc.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

/** Plays the Dart side on the Flutter stand-in's messenger: calls methods, collects events. */
public class DartSide {
    public static class Reply implements MethodChannel.Result {
        public volatile boolean done, notImplemented;
        public Object value;
        public String errorCode, errorMessage;

        @Override public void success(Object result) { value = result; done = true; }
        @Override public void error(String code, String message, Object details) { errorCode = code; errorMessage = message; done = true; }
        @Override public void notImplemented() { notImplemented = true; done = true; }
    }

    public final DartExecutor messenger;

    public DartSide(DartExecutor messenger) {
        this.messenger = messenger;
    }

    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        messenger.invokeMethod(channel, method, arguments, reply);
        return reply;
    }

    /** Listens on the channel; the returned list fills with every event sent (errors as "error:code"). */
    public List<Object> listen(String channel) {
        List<Object> events = Collections.synchronizedList(new ArrayList<>());
        boolean served = messenger.listen(channel, null, new EventChannel.EventSink() {
            @Override public void success(Object event) { events.add(event); }
            @Override public void error(String code, String message, Object details) { events.add("error:" + code); }
            @Override public void endOfStream() { }
        });
        if (!served) throw new AssertionError("no stream handler on " + channel);
        return events;
    }

    /** Runs the main looper (and the clock) until the condition holds; false when time runs out. */
    public static boolean runUntil(BooleanSupplier condition, long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }
}

package net.dalsalix.mc.concurrent;

import java.util.Arrays;

/**
 * The call stack of the code that scheduled asynchronous work, followed by the async stack trace
 * that was current there, so a failure can be followed back across continuations.
 */
public class AsyncStackTrace {

    private static final ThreadLocal<AsyncStackTrace> current = new ThreadLocal<>();

    private final StackTraceElement[] stackTrace;
    private final AsyncStackTrace parent;

    private AsyncStackTrace(StackTraceElement[] stackTrace, AsyncStackTrace parent) {
        this.stackTrace = stackTrace;
        this.parent = parent;
    }

    /** skipFrames counts the frames above the caller of capture to leave out. */
    public static AsyncStackTrace capture(int skipFrames) {
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        int from = Math.min(skipFrames + 1, stackTrace.length);
        return new AsyncStackTrace(Arrays.copyOfRange(stackTrace, from, stackTrace.length), current.get());
    }

    /** Makes the given trace current on this thread; the frame returned restores the previous one. */
    public static AsyncStackTraceFrame overrideAsyncStack(AsyncStackTrace asyncStackTrace) {
        AsyncStackTraceFrame previous = new AsyncStackTraceFrame(current.get());
        current.set(asyncStackTrace);
        return previous;
    }

    public static void restore(AsyncStackTraceFrame frame) {
        current.set(frame.asyncStackTrace);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (AsyncStackTrace trace = this; trace != null; trace = trace.parent) {
            if (trace != this)
                sb.append("  --- async ---\n");
            for (StackTraceElement element : trace.stackTrace)
                sb.append("  at ").append(element).append('\n');
        }
        return sb.toString();
    }

    public static class AsyncStackTraceFrame {

        private final AsyncStackTrace asyncStackTrace;

        AsyncStackTraceFrame(AsyncStackTrace asyncStackTrace) {
            this.asyncStackTrace = asyncStackTrace;
        }
    }
}

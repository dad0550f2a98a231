package net.dalsalix.mc.concurrent;

/**
 * Settings that travel with asynchronous work: the ones current when work is scheduled are
 * current again while it runs. A null value means unset.
 */
public class AsyncTaskSettings {

    private static final AsyncTaskSettings EMPTY = new AsyncTaskSettings(null);
    private static final ThreadLocal<AsyncTaskSettings> current = new ThreadLocal<>();

    private final Boolean asyncStackTraceEnabled;

    private AsyncTaskSettings(Boolean asyncStackTraceEnabled) {
        this.asyncStackTraceEnabled = asyncStackTraceEnabled;
    }

    public static AsyncTaskSettings getCurrent() {
        AsyncTaskSettings settings = current.get();
        return settings != null ? settings : EMPTY;
    }

    public static void setCurrent(AsyncTaskSettings settings) {
        current.set(settings);
    }

    public Boolean getAsyncStackTraceEnabled() {
        return asyncStackTraceEnabled;
    }

    /** These settings with each value that the other sets replaced by it. */
    public AsyncTaskSettings withValues(AsyncTaskSettings other) {
        return new AsyncTaskSettings(other.asyncStackTraceEnabled != null
                ? other.asyncStackTraceEnabled : asyncStackTraceEnabled);
    }

    public static class Builder {

        private Boolean asyncStackTraceEnabled;

        public Builder setAsyncStackTraceEnabled(boolean asyncStackTraceEnabled) {
            this.asyncStackTraceEnabled = asyncStackTraceEnabled;
            return this;
        }

        public AsyncTaskSettings build() {
            return new AsyncTaskSettings(asyncStackTraceEnabled);
        }
    }
}

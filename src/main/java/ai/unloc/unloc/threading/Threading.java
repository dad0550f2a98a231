/*
 * Wraps an Android Looper so work can be posted onto its thread, either at once or after a delay.
 * It also provides checks that the caller is on the main thread or on a given looper's thread.
 * Instance methods forward to static versions using the stored looper, and each post builds a new
 * Handler.
 */
package ai.unloc.unloc.threading;

import android.os.Handler;
import android.os.Looper;

public class Threading {
    private final Looper looper;

    public Threading(Looper looper) {
        this.looper = looper;
    }

    public static void assertInMainThread() {
        Looper myLooper = Looper.myLooper();
        Looper mainLooper = Looper.getMainLooper();
        // Threads are compared by id, and a thread with no looper fails the check; the failure is
        // thrown as an Error, so catch blocks for Exception do not catch it.
        if (myLooper == null || myLooper.getThread().getId() != mainLooper.getThread().getId()) {
            throw new Error("Threading: assertInMainThread called when not in main thread");
        }
    }

    public static void assertInThread(Looper looper) {
        Looper myLooper = Looper.myLooper();
        if (myLooper == null || myLooper.getThread().getId() != looper.getThread().getId()) {
            throw new Error("Threading: assertInThread called when not in thread");
        }
    }

    public static Threading main() {
        return  new Threading(Looper.getMainLooper());
    }

    public void run(Runnable runnable) {
        run(looper, runnable);
    }

    public void runDelayed(Runnable runnable) {
        runDelayed(looper, runnable);
    }

    public static void run(Looper looper, Runnable runnable) {
        Handler handler = new Handler(looper);
        handler.post(new Runnable() {
            @Override
            public void run() {
                runnable.run();
            }
        });
    }

    public void runDelayed(int waitMillis, Runnable runnable) {
        runDelayed(looper, waitMillis, runnable);
    }

    /**
     * With no delay given, the work is posted after 100 milliseconds.
     */
    public static void runDelayed(Looper looper, Runnable runnable) {
        runDelayed(looper, 100, runnable);
    }

    public static void runDelayed(Looper looper, int waitMillis, Runnable runnable) {
        Handler handler = new Handler(looper);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runnable.run();
            }
        }, waitMillis);
    }
}

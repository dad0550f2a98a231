/*
 * Timeout step: its run posts a TimeoutRunnable to the stored handler, which passes DMI_TIMEOUT to
 * the stored continuation on that handler's thread.
 */
package ai.unloc.unloc.vendors.danalock.dmi.service;

import android.os.Handler;

import com.welviro.dmi.Dmi;

import java.util.TimerTask;

class TimeoutTask extends TimerTask {
    final Handler handler;
    final Dmi.BasicContinuation continuation;

    TimeoutTask(DmiService outer, Handler h, Dmi.BasicContinuation cont) {
        handler = h;
        continuation = cont;
    }

    @Override
    public void run() {
        handler.post(new TimeoutRunnable(this));
    }
}

package net.dalsalix.mc.manager;

import com.zallevo.mobile.utils.Func1;

/**
 * Passes the given string to the logon manager and returns it unchanged.
 *
 */
public final class LogonCallbackFunc implements Func1 {

    /**
     * Shared single instance. The class holds no state.
     */
    public static final LogonCallbackFunc INSTANCE = new LogonCallbackFunc();

    private LogonCallbackFunc() {
        //private constructor to enforce singleton
    }

    @Override
    public final Object invoke(Object arg) {
        // The argument must be a String or null. Anything else throws ClassCastException.
        String value = (String)arg;
        LogonManagerImpl.access$13100(value);
        // The input is passed through unchanged.
        return value;
    }
}

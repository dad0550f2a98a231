package com.zallevo.mobile.utils;

/**
 * Logger Interface
 */
public interface Logger {
    /**
     * Logs the provided parameters.
     * @param priority the priority of the message
     * @param tag      the tag of the message
     * @param message  the message
     * @param throwable the throwable
     * @return the result of logging the message
     */
    int println(int priority, String tag, String message, Throwable throwable);
}

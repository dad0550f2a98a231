/*
 * Implements AnalyticsManager with empty methods, so code holding an AnalyticsManager can log
 * freely while nothing is recorded.
 */
package net.dalsalix.mc.manager;

import net.dalsalix.mc.model.AnalyticsEvent;

public class AnalyticsManagerVoid
        implements AnalyticsManager
{
    @Override
    public void logEvent(AnalyticsEvent event) {

    }

    @Override
    public void logTiming(AnalyticsEvent event) {

    }

    @Override
    public void logView(String viewModelName) {

    }

    @Override
    public void logHandledException(Throwable exception) {

    }
}

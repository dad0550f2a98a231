/*
 * Declares the analytics logging contract: events, timings, viewed screens and handled exceptions.
 * It also holds shared constants: numbered custom-dimension slots, transport-channel labels and
 * event category names, used as values in logged events.
 */
package net.dalsalix.mc.manager;

import net.dalsalix.mc.model.AnalyticsEvent;

public interface AnalyticsManager
{
    /**
     * Dimension slots are numbered 1 to 7 with no gaps, one per reported lock or device property.
     */
    public static final int CUSTOM_DIMENSION__MANUFACTURER_ID = 1;
    public static final int CUSTOM_DIMENSION__MODEL_NAME = 2;
    public static final int CUSTOM_DIMENSION__LOCK_TYPE_ID = 3;
    public static final int CUSTOM_DIMENSION__PROTOCOL_VERSION = 4;
    public static final int CUSTOM_DIMENSION__TRANSPORT_CHANNEL = 5;
    public static final int CUSTOM_DIMENSION__BATTERY_WARN_LEVEL = 6;
    public static final int CUSTOM_DIMENSION__IN_LOCK_SCREEN = 7;


    /**
     * Transport-channel values to place in the transport-channel dimension (slot 5).
     */
    public static final String TRANSPORT_CHANNEL__NFC_RW = "nfc_rw";
    public static final String TRANSPORT_CHANNEL__NFC_HCE = "hce";
    public static final String TRANSPORT_CHANNEL__BLE = "ble";
    public static final String TRANSPORT_CHANNEL__UNKNOWN = "unkown";

    public static final String CATEGORY__MOBILE_APP_FEATURES = "TK Mobile App Features";

    public static final String EVENT_CATEGORY__LOCK_INTERACTION = "lock_interaction";
    public static final String EVENT_CATEGORY__CARD_INTERACTION = "card_interaction";


    void logEvent(AnalyticsEvent event);

    /**
     * Takes the same event type as logEvent, so the timing data travels inside the AnalyticsEvent.
     */
    void logTiming(AnalyticsEvent event);

    void logView(String viewModelName);

    void logHandledException(Throwable exception);
}

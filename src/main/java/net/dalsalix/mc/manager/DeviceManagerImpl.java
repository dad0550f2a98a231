/*
 * Reports device facts taken from Android secure settings, Build constants, the default Locale and
 * KeyguardManager. Each value is read fresh on every call, using the application context passed at
 * construction, and nothing is cached.
 */
package net.dalsalix.mc.manager;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

import net.dalsalix.mc.utils.Log;

/**
 * Provides access to basic information about the device.
 */
public class DeviceManagerImpl implements DeviceManager {

    private final static String TAG = DeviceManagerImpl.class.getSimpleName();

    /**
     * Gives "de-AT" for language "de" and country "AT", gives "de" when the country is empty, and
     * gives null for a null locale.
     */
    @Nullable
    private static String buildLocaleStr(Locale locale) {
        if (locale == null) {
            return null;
        }

        String language = locale.getLanguage();
        String country = locale.getCountry();

        if (country == null || "".equals(locale.getCountry())) {
            return language;
        }

        return language + "-" + country;
    }

    private Context appContext;

    public DeviceManagerImpl(Application appContext) {
        this.appContext = appContext;
    }

    @Override
    public String getAndroidId() {
        try {
            // Any exception from the settings lookup yields null instead of propagating.
            return Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String getDeviceId() {
        return null;
    }

    @NonNull
    @Override
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER, model = Build.MODEL;

        // The check is case-sensitive. Manufacturer "Acme" with model "Acme X1" returns "Acme X1",
        // and with model "X1" returns "Acme X1" as well.
        if (model.startsWith(manufacturer)) {
            return model;
        }

        return manufacturer + " " + model;
    }

    @Nullable
    @Override
    public String getLocale() {
        return buildLocaleStr(Locale.getDefault());
    }

    @Nullable
    @Override
    public String getOSBuildNumber() {
        return Build.FINGERPRINT;
    }

    @Nullable
    @Override
    public String getOsReleaseVersion() {
        return Build.VERSION.RELEASE;
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean isDeviceProtected() {

        KeyguardManager keyguardManager = (KeyguardManager) appContext.getSystemService(Context.KEYGUARD_SERVICE);

        // On API 23 and later, isDeviceSecure answers directly. Older devices first check the
        // lock-pattern setting, then fall back to isKeyguardSecure.
        if (Build.VERSION.SDK_INT >= 23) {
            return keyguardManager.isDeviceSecure();
        }

        try {
            int lockPatternEnabled = Settings.Secure.getInt(appContext.getContentResolver(), Settings.Secure.LOCK_PATTERN_ENABLED);

            if (lockPatternEnabled == 1) {
                return true;
            }
        } catch (Settings.SettingNotFoundException e) {
            // A missing setting is only logged, and the check falls through to the keyguard check.
            Log.e(TAG, "failed check if device is protected", e);
        }

        return keyguardManager.isKeyguardSecure();

    }

    @Override
    public boolean isInLockScreen() {
        KeyguardManager keyguardManager = (KeyguardManager) appContext.getSystemService(Context.KEYGUARD_SERVICE);

        // True while the keyguard restricts input, meaning the lock screen is showing.
        return keyguardManager.inKeyguardRestrictedInputMode();
    }
}

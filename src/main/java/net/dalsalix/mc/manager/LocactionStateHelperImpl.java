/*
 * Reports whether device location is on and lets observers hear of it. locationProviderChanged
 * re-reads the setting and pushes the value through the subject, and goToLocationSettings opens
 * the system location settings screen.
 */
package net.dalsalix.mc.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.zallevo.mobile.utils.Observable;

import net.dalsalix.mc.utils.ObserverSubject;

public class LocactionStateHelperImpl implements LocationStateHelper {

    private final Context context;

    private final ObserverSubject<Boolean> locationEnabledObserverSubject = new ObserverSubject<>();

    public LocactionStateHelperImpl(Context context) {
        this.context = context;
    }

    @Override
    public Void goToLocationSettings() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a non-Activity Context, and the
        // settings screen is kept out of recents.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
        return null;
    }

    @Override
    public Boolean locationEnabled() {
        // From KitKat, any location mode other than off counts as enabled, and a missing setting
        // counts as disabled. Older versions treat a non-empty allowed-providers string as
        // enabled.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            try {
                int locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
                return locationMode != Settings.Secure.LOCATION_MODE_OFF;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            String locationProvider = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProvider);
        }
    }

    @Override
    public void locationProviderChanged() {
        // The value is pushed on every call, even when it has not changed.
        Boolean enabled = locationEnabled();
        locationEnabledObserverSubject.invoke(enabled);
    }

    @Override
    public Observable<Boolean> observerLocationEnabled() {
        return locationEnabledObserverSubject.getObservable();
    }
}

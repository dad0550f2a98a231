package net.dalsalix.mc.manager;

import com.zallevo.mobile.utils.Observable;

public interface LocationStateHelper {

    /** Checks whether location access is enabled on the device.
     *  @return True if location provider accessible, otherwise false
     *  */
    Boolean locationEnabled();

    Observable<Boolean> observerLocationEnabled();

    /**
     * Re-checks the location state and notifies observers of observerLocationEnabled.
     */
    void locationProviderChanged();

    Void goToLocationSettings();

}

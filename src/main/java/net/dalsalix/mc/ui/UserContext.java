/*
 * Contract for reading, changing and observing the current owner id.
 */
package net.dalsalix.mc.ui;

import com.zallevo.mobile.utils.Observable;

public interface UserContext {

    String getCurrentOwnerId();

    Observable<String> getOwnerChangedObservable();

    Void setCurrentOwnerId(String ownerId);

}

/*
 * Stores the current owner id in preferences per user, where the current user is the first one
 * returned by the user manager. Setting an owner writes it to preferences and then notifies
 * subscribers of the owner-changed observable with the new id.
 */
package net.dalsalix.mc.ui;

import com.zallevo.mobile.manager.UserManager;
import com.zallevo.mobile.utils.Observable;

import java.util.List;

import net.dalsalix.mc.manager.PreferencesManager;
import net.dalsalix.mc.utils.ObserverSubject;

public class UserContextImpl implements UserContext {
    private static final String TAG = "UserContextImpl";

    private final UserManager userManager;
    private final PreferencesManager preferencesManager;

    private final ObserverSubject<String> ownerChangedObserverSubject = new ObserverSubject<>();

    public UserContextImpl(UserManager userManager, PreferencesManager preferencesManager) {
        this.userManager = userManager;
        this.preferencesManager = preferencesManager;
    }

    private String getCurrentUserId() {
        List<String> userList = userManager.getUsers();
        // Returns null when the user list is null or empty, otherwise its first entry.
        return userList == null || userList.isEmpty() ? null : userList.get(0);
    }

    @Override
    public String getCurrentOwnerId() {
        String userId = getCurrentUserId();
        // With no user, the getter returns null, while the setter throws.
        if (userId == null) {
            return null;
        }

        return this.preferencesManager.getCurrentOwnerId(userId);
    }

    @Override
    public Observable<String> getOwnerChangedObservable() {
        return this.ownerChangedObserverSubject.getObservable();
    }

    @Override
    public Void setCurrentOwnerId(String ownerId) {
        String userId = getCurrentUserId();

        if (userId == null) {
            throw new IllegalStateException("User must be selected, before owner can be selected");
        }

        // The value is written before observers are notified, so an observer calling
        // getCurrentOwnerId sees the new owner.
        this.preferencesManager.setCurrentOwnerId(userId, ownerId);

        this.ownerChangedObserverSubject.invoke(ownerId);

        // The Void return type means null is the only possible value.
        return null;
    }
}

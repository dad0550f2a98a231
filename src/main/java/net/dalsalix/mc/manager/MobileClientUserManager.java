package net.dalsalix.mc.manager;

import com.zallevo.mobile.utils.Observable;

import net.dalsalix.mc.model.User;

/**
 * A class for managing the currently logged in user.
 *
 */
public interface MobileClientUserManager {

    /**
     * Gets the currently logged in user or null, if no user is logged in.
     *
     * @return The currently logged in user or null, if no user is logged in.
     */
    User getUser();

    /**
     * Gets an observable which is triggered when the user logs out.
     *
     * @return An observable which is triggered when the user logs out.
     */
    Observable<User> getUserLoggedOutObservable();

    /**
     * Logs out the current user.
     */
    void logOut();

    /**
     * Saves the specified user as the current user. Note that user must be logged in. Otherwise use
     * the {@link #logOut()} function.
     *
     * @param user The user to save.
     */
    void saveUser(User user);
}

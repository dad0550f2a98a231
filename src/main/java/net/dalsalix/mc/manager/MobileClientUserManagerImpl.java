/*
 * Keeps the current user as one record in the user Dao under a fixed key, reading it from storage
 * on every getUser call. saveUser overwrites that record; logOut overwrites it with null and then
 * notifies logout observers with the user that was stored.
 */
package net.dalsalix.mc.manager;

import com.zallevo.mobile.utils.Observable;

import net.dalsalix.mc.dao.Dao;
import net.dalsalix.mc.model.User;
import net.dalsalix.mc.utils.ObserverSubject;

public class MobileClientUserManagerImpl implements MobileClientUserManager {

    private static final String CURRENT_USER__KEY = "current_user";
    private final ObserverSubject<User> userLoggedOutObservableSubject = new ObserverSubject<>();
    private final Dao<User> userDao;


    public MobileClientUserManagerImpl(Dao<User> userDao) {
        this.userDao = userDao;
    }


    @Override
    public User getUser() {
        return userDao.get("", CURRENT_USER__KEY);
    }


    @Override
    public Observable<User> getUserLoggedOutObservable() {
        return userLoggedOutObservableSubject.getObservable();
    }


    @Override
    public void logOut() {
        User user = getUser();

        // With no stored user, logOut does nothing and notifies no one.
        if (user == null)
            return;

        userDao.save("", CURRENT_USER__KEY, null);
        userLoggedOutObservableSubject.invoke(user);
    }

    @Override
    public void saveUser(User user) {
        userDao.save("", CURRENT_USER__KEY, user);
    }

}

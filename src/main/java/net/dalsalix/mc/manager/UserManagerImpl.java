package net.dalsalix.mc.manager;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.manager.UserManager;

import java.util.ArrayList;
import java.util.List;

import net.dalsalix.mc.model.InternalUser;

/** The host's UserManager over the internal user, logon and authentication managers. */
public class UserManagerImpl implements UserManager {

    private final InternalUserManager internalUserManager;
    private final LogonManager logonManager;
    private final AuthenticationManager authenticationManager;

    public UserManagerImpl(InternalUserManager internalUserManager, LogonManager logonManager,
                           AuthenticationManager authenticationManager) {
        this.internalUserManager = internalUserManager;
        this.logonManager = logonManager;
        this.authenticationManager = authenticationManager;
    }

    @Override
    public Promise<String> logInAsync(String accessToken, CancellationToken cancellationToken) {
        return logonManager.logonAsync(accessToken, cancellationToken);
    }

    @Override
    public Promise<Void> logOutAsync(String userId, CancellationToken cancellationToken) {
        return logonManager.logoutAsync(userId, cancellationToken);
    }

    @Override
    public List<String> getUsers() {
        List<String> userIds = new ArrayList<>();
        for (InternalUser user : internalUserManager.getUsers()) {
            userIds.add(user.getId());
        }
        return userIds;
    }

    @Override
    public void updateAccessToken(String userId, String accessToken) {
        logonManager.updateAccessToken(userId, accessToken);
    }

    @Override
    public HttpAuthenticationProvider getHttpAuthenticationProvider() {
        return authenticationManager.getHttpAuthenticationProvider();
    }
}

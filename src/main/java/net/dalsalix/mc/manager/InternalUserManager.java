package net.dalsalix.mc.manager;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.utils.Observable;

import java.util.List;

import net.dalsalix.mc.model.InternalUser;

/** The users signed in on this device, each with its mobile registered at the server. */
public interface InternalUserManager {

    Observable<InternalUser> getLogoffObservable();

    InternalUser getUserById(String userId);

    List<InternalUser> getUsers();

    boolean hasUsers();

    Promise<Void> logOff(String userId, CancellationToken cancellationToken);

    Promise<InternalUser> registerUserAsync(InternalUser user, CancellationToken cancellationToken);

    Promise<Void> waitForPendingLogonAsync(CancellationToken cancellationToken);
}

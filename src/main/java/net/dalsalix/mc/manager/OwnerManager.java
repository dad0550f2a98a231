/*
 * Declares cancellable asynchronous owner operations: creating a named owner for a user, and
 * fetching the locks belonging to an owner.
 */
package net.dalsalix.mc.manager;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

import java.util.List;

import net.dalsalix.mc.model.Lock;
import net.dalsalix.mc.model.Owner;

public interface OwnerManager {

    Promise<Owner> createOwner(String userId, String name, CancellationToken cancellationToken);

    Promise<List<Lock>> getLocksAsync(
            String ownerId,
            CancellationToken cancellationToken);
}

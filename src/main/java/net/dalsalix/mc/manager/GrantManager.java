/*
 * Contract for listing, adding and removing access grants. Each call acts as user uId on the
 * grants of account ownerId and can be cancelled by token.
 */
package net.dalsalix.mc.manager;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

import java.util.List;

import net.dalsalix.mc.model.Grant;

public interface GrantManager {
    Promise<List<Grant>> getGrantsByBoundCardAsync(String uId, String ownerId, String cardId, CancellationToken cancellationToken);

    Promise<Void> putGrantAsync(String uId, String ownerId, Grant grant, CancellationToken cancellationToken);

    Promise<Void> deleteGrantFromCardAsync(String uId, String ownerId, String grantId, CancellationToken cancellationToken);
}

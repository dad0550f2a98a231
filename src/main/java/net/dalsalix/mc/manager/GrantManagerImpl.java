/*
 * Implements grant operations as single REST calls through the user REST handler, with URIs built
 * by UriFactory from the owning account. The list fetch deserializes into ArrayList<Grant>, while
 * put and delete discard their response bodies through asVoid. No state is held beyond the two
 * injected dependencies.
 */
package net.dalsalix.mc.manager;

import com.google.gson.reflect.TypeToken;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import net.dalsalix.mc.model.Grant;
import net.dalsalix.mc.rest.HttpRequest;
import net.dalsalix.mc.rest.UriFactory;

public class GrantManagerImpl implements GrantManager {

    private final UriFactory uriFactory;
    private final UserRestHandler restHandler;

    public GrantManagerImpl(UriFactory uriFactory, UserRestHandler restHandler) {
        this.uriFactory = uriFactory;
        this.restHandler = restHandler;
    }

    @Override
    public Promise<List<Grant>> getGrantsByBoundCardAsync(String uId, String ownerId, String cardId, CancellationToken cancellationToken) {
        String url = uriFactory.getGetBoundCardGrantsUri(ownerId, cardId);

        // The TypeToken subclass preserves the ArrayList<Grant> element type for JSON
        // deserialization, which a plain class literal would lose.
        Type returnType = new TypeToken<ArrayList<Grant>>() {
        }.getType();

        return restHandler.executeRequest(uId, url, HttpRequest.HttpMethod.GET, null, returnType, cancellationToken);
    }

    @Override
    public Promise<Void> putGrantAsync(String uId, String ownerId, Grant grant, CancellationToken cancellationToken) {
        String url = uriFactory.getOwnerGrantsUri(ownerId);

        // PUT sends the grant as the body. The reply is parsed as a Grant and then dropped.
        return restHandler.executeRequest(uId, url, HttpRequest.HttpMethod.PUT, grant, Grant.class, cancellationToken)
            .asVoid();
    }

    @Override
    public Promise<Void> deleteGrantFromCardAsync(String uId, String ownerId, String grantId, CancellationToken cancellationToken) {
        String url = uriFactory.getOwnerGrantsDeleteFromCardUri(ownerId, grantId);

        // Removing a grant from a card is a POST with no body, not a DELETE.
        return restHandler.executeRequest(uId, url, HttpRequest.HttpMethod.POST, null, String.class, cancellationToken)
            .asVoid();
    }

}

/*
 * Builds owner-related REST calls. Each method asks the URI factory for an endpoint, picks an HTTP
 * method and a result type, and hands these to the user REST handler, which returns a Promise. The
 * class keeps no state beyond its two injected collaborators.
 */
package net.dalsalix.mc.manager;

import com.google.gson.reflect.TypeToken;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import net.dalsalix.mc.model.Lock;
import net.dalsalix.mc.model.Owner;
import net.dalsalix.mc.rest.HttpRequest;
import net.dalsalix.mc.rest.UriFactory;

public class OwnerManagerImpl implements OwnerManager {

    private final UriFactory uriFactory;
    private final UserRestHandler restHandler;

    public OwnerManagerImpl(UriFactory uriFactory, UserRestHandler restHandler) {
        this.uriFactory = uriFactory;
        this.restHandler = restHandler;
    }

    @Override
    public Promise<Owner> createOwner(String userId, String ownerName, CancellationToken ct) {

        String url = uriFactory.getOwnerBaseUri();
        // The owner is sent with a null first constructor argument and only the given name, PUT to
        // the owner base URI, and the reply is decoded as an Owner.
        Owner owner = new Owner(null, ownerName);

        return restHandler.executeRequest(
                userId, url, HttpRequest.HttpMethod.PUT, owner, Owner.class, ct);

    }

    @Override
    public Promise<List<Lock>> getLocksAsync(String ownerId, CancellationToken ct) {
        String url = uriFactory.getBoundLocksUri(ownerId);
        // The anonymous TypeToken subclass keeps the Lock element type past erasure; a plain
        // ArrayList.class would lose it and the JSON elements could not be decoded as Lock.
        Type resultType = new TypeToken<ArrayList<Lock>>() {
        }.getType();
        return restHandler.executeRequest(
                ownerId, url, HttpRequest.HttpMethod.GET, null, resultType, ct);
    }
}

/*
 * Manages NFC access cards bound to user accounts by combining REST calls through the user REST
 * handler, grant calls through GrantManager, and NFC data relays. Reading follows
 * queryBoundCardByUidAsync, then the card's grants, then a CardContent, which readCardStateAsyc
 * reduces to a CardState. The handle-based operations take a card handle of the form
 * ownerAccountId;cardId, built in queryCardContentAsync, and split it back into owner and card id.
 * syncAndReadCardAsync runs the NFC sync relay first and the read after it completes.
 */
package net.dalsalix.mc.manager;

import android.nfc.Tag;
import android.util.Base64;

import com.google.gson.reflect.TypeToken;
import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.utils.Action1;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import net.dalsalix.mc.model.BoundCard;
import net.dalsalix.mc.model.CardAccessKey;
import net.dalsalix.mc.model.CardContent;
import net.dalsalix.mc.model.CardState;
import net.dalsalix.mc.model.Grant;
import net.dalsalix.mc.model.Lock;
import net.dalsalix.mc.relay.DataConnectionRelay;
import net.dalsalix.mc.relay.NfcRelay;
import net.dalsalix.mc.rest.HttpRequest;
import net.dalsalix.mc.rest.UriFactory;
import net.dalsalix.mc.utils.Log;

public class CardManagerImpl implements CardManager {

    private static final String LOG_TAG = CardManagerImpl.class.getSimpleName();

    /**
     * Collaborators are injected once through the constructor and never reassigned.
     */
    private final UriFactory uriFactory;
    private final UserRestHandler restHandler;
    private final DataConnectionRelay dataConnectionRelay;
    private final GrantManager grantManager;
    private final HttpAuthenticationProvider authenticationProvider;

    public CardManagerImpl(UriFactory uriFactory, UserRestHandler restHandler, GrantManager grantManager, DataConnectionRelay dataConnectionRelay, HttpAuthenticationProvider authenticationProvider) {
        this.uriFactory = uriFactory;
        this.restHandler = restHandler;
        this.grantManager = grantManager;
        this.dataConnectionRelay = dataConnectionRelay;
        this.authenticationProvider = authenticationProvider;
    }

    /**
     * Builds the full card view. If the bound-card lookup yields null, the result is a CardContent
     * with both leading flags true and every other field null. Because queryBoundCardByUidAsync
     * turns request failures into null, a failed lookup also lands in that branch. Otherwise the
     * card's grants are fetched from its owner's account and mapped to keys.
     */
    private Promise<CardContent> queryCardContentAsync(String uId, byte[] cardUid, CancellationToken cancellationToken) {
        return queryBoundCardByUidAsync(uId, cardUid, cancellationToken)
            .continueAsyncOnUi(cardData -> {
                if (cardData == null) {
                    // Card is not associated with a user (or the calling user).
                    return Async.PromiseFromResult(new CardContent(true, true, null, null, null, null, null, null));
                } else {
                    // Query keys for card data.
                    return grantManager.getGrantsByBoundCardAsync(uId, cardData.getOwnerAccountId(),
                                                                  cardData.getId(), cancellationToken)
                        .continueOnUi(grants -> {
                            // Each grant becomes exactly one CardAccessKey. A null grant list
                            // gives an empty key list rather than null.
                            List<CardAccessKey> accessKeys = new ArrayList<>();

                            if (grants != null) {
                                for (Grant grant : grants) {
                                    accessKeys.add(new CardAccessKey(grant.getId(),
                                                                     grant.getBoundLockId(),
                                                                     grant.getValidFrom(),
                                                                     grant.getValidBefore(),
                                                                     grant.getTimeRestrictionIcal()));
                                }
                            }

                            // For owner "a1" and card "c7" the handle is "a1;c7". The other
                            // methods split on ';' and take index 0 as owner and index 1 as card,
                            // so this relies on neither id containing a ';'.
                            String cardHandle = cardData.getOwnerAccountId() + ";" + cardData.getId();

                            // Both leading flags are false here, while the unbound branch sets
                            // them true. readCardStateAsyc reads one of them through
                            // getNotOwnedByUser.
                            return new CardContent(false, false,
                                                   cardData.getOwnerAccountId(), cardData.getId(),
                                                   cardData.getLabel(), cardHandle, cardData.getTitle(), accessKeys);
                        });
                }
            });
    }

    @Override
    public Promise<Void> addKeyAsync(String uId, String cardHandle, CardAccessKey cardAccessKey, CancellationToken cancellationToken) {
        // A handle without ';' throws ArrayIndexOutOfBoundsException at newId[1] synchronously,
        // before any promise is created.
        String[] newId = cardHandle.split(";");
        String userIdCardOwner = newId[0];
        String cardId = newId[1];

        // Only the lock id, validity window, card id and time restriction come from the key. The
        // grant id and the remaining fields are left null.
        Grant grant = new Grant(null, cardAccessKey.getLockId(), null, cardAccessKey.getValidFrom(),
                                cardAccessKey.getValidBefore(), null, cardId, cardAccessKey.getTimeRestrictionIcal());

        return grantManager.putGrantAsync(uId, userIdCardOwner, grant, cancellationToken);
    }

    @Override
    public Promise<Void> deleteKeyAsync(String uId, String cardHandle, String grantId, CancellationToken cancellationToken) {
        // Only the owner part of the handle is needed here, because grantId alone names the grant
        // to remove.
        String userIdCardOwner = cardHandle.split(";")[0];
        return grantManager.deleteGrantFromCardAsync(uId, userIdCardOwner, grantId, cancellationToken);
    }

    @Override
    public Promise<Void> eraseCardAsync(String uId, String cardHandle, CancellationToken cancellationToken) {
        String[] trackingId = cardHandle.split(";");
        String userIdCardOwner = trackingId[0];
        String cardId = trackingId[1];

        // Erasing is a POST with no body. The response is read as a String and discarded by
        // asVoid.
        String url = uriFactory.getBoundCardEraseUri(userIdCardOwner, cardId);

        return restHandler.executeRequest(uId, url, HttpRequest.HttpMethod.POST, null, String.class, cancellationToken)
            .asVoid();
    }

    @Override
    public Promise<List<Lock>> getAvailableLocks(String uId, String cardHandle, CancellationToken cancellationToken) {
        String[] trackingId = cardHandle.split(";");
        String userIdCardOwner = trackingId[0];
        String cardId = trackingId[1];

        String url = uriFactory.getCardAvailableLocksUri(userIdCardOwner, cardId);
        // The anonymous TypeToken subclass keeps the generic type ArrayList<Lock> at runtime, so
        // the JSON list deserializes into Lock elements. A plain class literal would lose the
        // element type.
        Type returnType = new TypeToken<ArrayList<Lock>>() {
        }.getType();

        return restHandler.executeRequest(uId, url, HttpRequest.HttpMethod.GET, null, returnType, cancellationToken);
    }

    /**
     * Lookup table that maps a 4-bit value from 0 to 15 to its uppercase hex digit.
     */
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    @Override
    public String getReadableCardId(byte[] uid) {
        // Two hex characters per byte. For example, uid {0x04, 0xA3} gives "04A3", and an empty
        // uid gives "".
        char[] hexChars = new char[uid.length * 2];

        for (int i = 0; i < uid.length; i++) {
            // Masking with 0xFF turns a signed byte such as (byte)0xA3 = -93 into 163, so the
            // shifts below never index with a negative value. 163 >>> 4 = 10 gives 'A', and 163 &
            // 0x0F = 3 gives '3'.
            int v = uid[i] & 0xFF;

            hexChars[i * 2] = hexArray[v >>> 4];
            hexChars[i * 2 + 1] = hexArray[v & 0x0F];
        }

        return new String(hexChars);
    }

    @Override
    public Promise<Void> patchCardMetadataAsync(String uId, String cardHandle, String name, CancellationToken cancellationToken) {
        // Trimming first means a name of only spaces is rejected as empty. A null name fails here
        // with NullPointerException.
        name = name.trim();

        if (name.isEmpty())
            throw new IllegalArgumentException("Name of card may not be null");

        if (cardHandle.isEmpty())
            throw new IllegalArgumentException("Card Handle may not be null");

        String[] newId = cardHandle.split(";");
        String userIdCardOwner = newId[0];
        String cardId = newId[1];

        String url = uriFactory.getBoundCardUri(userIdCardOwner, cardId);

        // The PATCH body carries only the card id and the new title.
        BoundCard boundCard = new BoundCard();
        boundCard.setId(cardId);
        boundCard.setTitle(name);

        return restHandler.executeRequest(uId, url, HttpRequest.HttpMethod.PATCH, boundCard, String.class, cancellationToken)
            .asVoid();
    }

    @Override
    public boolean isTapkeyCard(Tag tag) {
        return true;
    }

    @Override
    public Promise<BoundCard> queryBoundCardByUidAsync(String uId, byte[] cardUid, CancellationToken cancellationToken) {
        // The lookup URI is keyed by the calling user and the raw card UID.
        String url = uriFactory.getGetCardByUidUri(uId, cardUid);

        return restHandler.executeRequest(uId, url, HttpRequest.HttpMethod.GET, null, BoundCard.class, cancellationToken)
            .catchOnUi(ex -> {
                Log.e(LOG_TAG, "Couldn't read card data.", ex);
                return null;
            });
    }

    @Override
    public NfcRelay<Void> syncCardAsync(String uId, byte[] cardUid, Action1<Float, RuntimeException> progressListener, CancellationToken cancellationToken) {
        // Relays the card's NFC exchange over the data connection to the synchronize URI,
        // authenticated as uId. The relay's result value is dropped by asVoid.
        return dataConnectionRelay.relayRecoverableAsync(authenticationProvider.getAuthenticationInterceptor(uId),
                                                         cardUid, uriFactory.getSynchronizeCardUri(cardUid), progressListener, cancellationToken)
            .asVoid();
    }

    @Override
    public NfcRelay<Void> takeCardOwnershipAsync(String uId, String ownerId, byte[] cardUid, Action1<Float, RuntimeException> progressListener, CancellationToken cancellationToken) {
        // A null owner is reported as a failed relay rather than a thrown exception, so the caller
        // receives the error through the same asynchronous channel.
        if (ownerId == null) {
            return NfcRelay.fromPromise(cardUid, Async.PromiseFromException(new IllegalArgumentException("ownerId must not be null")));
        } else {
            return dataConnectionRelay.relayRecoverableAsync(authenticationProvider.getAuthenticationInterceptor(uId),
                                                             cardUid, uriFactory.getBindCardUri(ownerId, cardUid), progressListener, cancellationToken)
                .asVoid();
        }
    }

    @Override
    public Promise<CardContent> readCardAsync(String uId, byte[] cardUid, CancellationToken cancellationToken) {
        return queryCardContentAsync(uId, cardUid, cancellationToken);
    }

    @Override
    public Promise<CardState> readCardStateAsyc(String uId, byte[] cardUid, CancellationToken cancellationToken) {
        // Derives the state from the card content. For uid {0x04, 0xA3} the readable id is "04A3",
        // and the owned flag is the negation of getNotOwnedByUser.
        return readCardAsync(uId, cardUid, cancellationToken)
            .continueOnUi(cardContent -> {

                // NO_WRAP keeps the Base64 text on one line with no trailing newline.
                String cardUidBase64 = Base64.encodeToString(cardUid, Base64.NO_WRAP);
                String cardId = getReadableCardId(cardUid);

                return new CardState(
                    cardUidBase64,
                    cardId,
                    cardContent.getCardName(),
                    cardContent.getCardLabel(),
                    !cardContent.getNotOwnedByUser()
                );
            });
    }

    @Override
    public NfcRelay<CardContent> syncAndReadCardAsync(String uId, byte[] cardUid, Action1<Float, RuntimeException> progressListener, CancellationToken cancellationToken) {
        // The read starts only in the continuation of the sync relay, so it runs after
        // synchronization completes.
        return syncCardAsync(uId, cardUid, progressListener, cancellationToken)
            .continueAsyncOnUi(v -> readCardAsync(uId, cardUid, cancellationToken));
    }
}

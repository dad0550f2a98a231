package net.dalsalix.mc.manager;

import android.nfc.Tag;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.utils.Action1;

import java.util.List;

import net.dalsalix.mc.model.BoundCard;
import net.dalsalix.mc.model.CardAccessKey;
import net.dalsalix.mc.model.CardContent;
import net.dalsalix.mc.model.CardState;
import net.dalsalix.mc.model.Lock;
import net.dalsalix.mc.relay.NfcRelay;

/**
 * Represents the central interface to the Tapkey card APIs.
 */
@SuppressWarnings("WeakerAccess")
public interface CardManager {

    /**
     * The error code signalling that a card's capacity was exceeded.
     */
    String ERROR_CODE__CARD_CAPACITY_EXCEEDED = "CardCapacityExceeded";

    /**
     * Takes ownership of a card using a given ID.
     *
     * @param cardId        The card ID to use for card ownership.
     * @param lockId        The ID of the lock associated with the card.
     * @param uid         The card UID obtained from the NFC tag as returned from {@link android.nfc.Tag#getId()}.
     * @param progress          Optional progress callback.
     * @param cancellationToken Used to observe cancellation requests.
     * @return A {@link NfcRelay} which settles upon completion of this operation.
     */
    NfcRelay<Void> takeCardOwnershipAsync(
            @NonNull String cardId,
            @NonNull String lockId,
            @NonNull byte[] uid,
            @Nullable Action1<Float, RuntimeException> progress,
            @NonNull CancellationToken cancellationToken);

    /**
     * Adds a key with specified content to a card.
     *
     * @param cardId      The ID the card for which a given key is to be added.
     * @param lockId      The ID the lock associated with the key.
     * @param cardAccessKey   The card key to add.
     * @param cancellationToken Used to observe cancellation requests.
     * @return A {@link Promise} which settles upon completion of this operation.
     */
    Promise<Void> addKeyAsync(
            @NonNull String cardId,
            @NonNull String lockId,
            @NonNull CardAccessKey cardAccessKey,
            @NonNull CancellationToken cancellationToken);

    /**
     * Deletes a key field from a given card in order to remove its associated key from the card.
     *
     * @param cardId      The ID the card from which a given key is to be deleted.
     * @param lockId      The ID the lock associated with the key.
     * @param keyId            The card key ID to delete.
     * @param cancellationToken Used to observe cancellation requests.
     * @return A {@link Promise} which settles upon completion of this operation.
     */
    Promise<Void> deleteKeyAsync(
            @NonNull String cardId,
            @NonNull String lockId,
            @NonNull String keyId,
            @NonNull CancellationToken cancellationToken);

    /**
     * Patches card and key metadata to a given card.
     *
     * @param cardId            The ID the card to patch metadata to.
     * @param lockId            The ID the lock associated with the key.
     * @param metadata          Card and key metadata to be patched.
     * @param cancellationToken Used to observe cancellation requests.
     * @return A {@link Promise} which settles upon completion of this operation.
     */
    Promise<Void> patchCardMetadataAsync(
            @NonNull String cardId,
            @NonNull String lockId,
            @NonNull String metadata,
            @NonNull CancellationToken cancellationToken);

    /**
     * Deletes a complete card.
     *
     * @param cardId            The ID the card to be erased.
     * @param lockId            The ID the lock associated with the card.
     * @param cancellationToken Used to observe cancellation requests.
     * @return A {@link Promise} which settles upon completion of this operation.
     */
    Promise<Void> eraseCardAsync(@Nullable String cardId, @NonNull String lockId, @NonNull CancellationToken cancellationToken);


    /**
     * Reads card state to a {@link CardState} record.
     *
     * @param lockId            Optional value indicating the lockId that's associated with this card.
     * @param uid               The card UID obtained from the NFC tag as returned from {@link android.nfc.Tag#getId()}.
     * @param cancellationToken Used to observe cancellation requests.
     * @return A {@link Promise} that, when settled, allows checking the card's state.
     */
    Promise<CardState> readCardStateAsyc(
            @Nullable String lockId,
            @NonNull byte[] uid,
            @NonNull CancellationToken cancellationToken);

    /**
     * Syncs the card's entries and reads the card's contents.
     *
     * @param lockId            Optional value indicating the lockId that's associated with this card.
     * @param uid               The card UID obtained from the NFC tag as returned from {@link Tag#getId()}.
     * @param progress          Optional progress callback.
     * @param cancellationToken Used to observe cancellation requests.
     * @return A {@link NfcRelay} that allows to sync all entries to the card and read them.
     */
    NfcRelay<CardContent> syncAndReadCardAsync(
            String lockId, @NonNull byte[] uid, @Nullable Action1<Float, RuntimeException> progress,
            @NonNull CancellationToken cancellationToken);

    /**
     * Syncs the card's entries.
     *
     * @param lockId            Optional value indicating the lockId that's associated with this card.
     * @param uid               The card UID obtained from the NFC tag as returned from {@link Tag#getId()}.
     * @param progress          Optional progress callback.
     * @param cancellationToken Used to observe cancellation requests.
     * @return A {@link NfcRelay} that allows to sync all entries to the card.
     */
    NfcRelay<Void> syncCardAsync(
            String lockId, @NonNull byte[] uid, @Nullable Action1<Float, RuntimeException> progress,
            @NonNull CancellationToken cancellationToken);

    /**
     * Reads a card's contents.
     *
     * @param lockId            Optional value indicating the lockId that's associated with this card.
     * @param uid               The card UID obtained from the NFC tag as returned from {@link android.nfc.Tag#getId()}.
     * @param cancellationToken Used to observe cancellation requests.
     * @return A {@link Promise} that allows for reading the card contents.
     */
    Promise<CardContent> readCardAsync(
            String lockId, @NonNull byte[] uid, @NonNull CancellationToken cancellationToken);

    /**
     * Returns a user-friendly representation of the given card ID.
     *
     * @param cardId The card ID to parse.
     * @return A user-friendly representation of the given card ID.
     */
    @NonNull
    String getReadableCardId(@NonNull byte[] cardId);

    /**
     * Gets the bound card from the card UID.
     *
     * @param lockId            Optional value indicating the lockId that's associated with this card.
     * @param uid               The card UID obtained from the NFC tag as returned from {@link android.nfc.Tag#getId()}.
     * @param cancellationToken Used to observe cancellation requests.
     * @return A {@link Promise} that, when settled, gives access to the bound card.
     */
    Promise<BoundCard> queryBoundCardByUidAsync(
            @Nullable String lockId,
            @NonNull byte[] uid,
            @NonNull CancellationToken cancellationToken);

    /**
     * Returns a list of locks available for a given card.
     *
     * @param cardId            The card ID.
     * @param userId            The user ID.
     * @param cancellationToken Used to observe cancellation requests.
     * @return A {@link Promise} which settles when the locks have been retrieved.
     */
    Promise<List<Lock>> getAvailableLocks(
            @NonNull String cardId,
            @NonNull String userId,
            @NonNull CancellationToken cancellationToken);

    /**
     * Determines whether an associated card belongs to Tapkey.
     *
     * @param tag The tag to estimate.
     * @return _true_ if the associated card belongs to Tapkey, _false_ otherwise.
     */
    boolean isTapkeyCard(@NonNull Tag tag);
}

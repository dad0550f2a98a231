package net.dalsalix.mc.model;

import java.util.List;

/** What a card holds as the server knows it; both flags are set for a card not bound to the user. */
public class CardContent {

    private final boolean unknownCard;
    private final boolean notOwnedByUser;
    private final String ownerAccountId;
    private final String cardId;
    private final String cardLabel;
    private final String cardHandle;
    private final String cardName;
    private final List<CardAccessKey> accessKeys;

    public CardContent(boolean unknownCard, boolean notOwnedByUser, String ownerAccountId, String cardId,
                       String cardLabel, String cardHandle, String cardName, List<CardAccessKey> accessKeys) {
        this.unknownCard = unknownCard;
        this.notOwnedByUser = notOwnedByUser;
        this.ownerAccountId = ownerAccountId;
        this.cardId = cardId;
        this.cardLabel = cardLabel;
        this.cardHandle = cardHandle;
        this.cardName = cardName;
        this.accessKeys = accessKeys;
    }

    public boolean getNotOwnedByUser() {
        return notOwnedByUser;
    }

    public String getCardLabel() {
        return cardLabel;
    }

    public String getCardName() {
        return cardName;
    }
}

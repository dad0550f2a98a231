package net.dalsalix.mc.model;

/** A card as read: its UID (Base64), readable id, name, label and whether the user owns it. */
public class CardState {

    private final String cardUid;
    private final String cardId;
    private final String cardName;
    private final String cardLabel;
    private final boolean owned;

    public CardState(String cardUid, String cardId, String cardName, String cardLabel, boolean owned) {
        this.cardUid = cardUid;
        this.cardId = cardId;
        this.cardName = cardName;
        this.cardLabel = cardLabel;
        this.owned = owned;
    }
}

package net.dalsalix.mc.model;

import java.util.Date;

/** A key a card holds for a lock, with its validity and time restriction (iCal). */
public class CardAccessKey {

    private final String id;
    private final String lockId;
    private final Date validFrom;
    private final Date validBefore;
    private final String timeRestrictionIcal;

    public CardAccessKey(String id, String lockId, Date validFrom, Date validBefore, String timeRestrictionIcal) {
        this.id = id;
        this.lockId = lockId;
        this.validFrom = validFrom;
        this.validBefore = validBefore;
        this.timeRestrictionIcal = timeRestrictionIcal;
    }

    public String getLockId() {
        return lockId;
    }

    public Date getValidFrom() {
        return validFrom;
    }

    public Date getValidBefore() {
        return validBefore;
    }

    public String getTimeRestrictionIcal() {
        return timeRestrictionIcal;
    }
}

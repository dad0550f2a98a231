/*
 * Holds one grant record: ids for the grant, its lock, contact and card, a validity window of two
 * Dates, a state string and a time-restriction string, plus optional linked Lock and Owner
 * objects. The eight scalar fields are set together by the full constructor or one at a time by
 * setters, and only they decide equals and hashCode, so two grants with the same data but
 * different linked objects compare equal.
 */
package net.dalsalix.mc.model;

import java.io.Serializable;
import java.util.Date;

public class Grant implements Serializable {

    private static final long serialVersionUID = -5460662947413270146L;

    private String id;

    private String boundLockId;

    private String contactId;

    private Date validFrom;

    private Date validBefore;

    private String state;

    private String boundCardId;

    private String timeRestrictionIcal;

    /**
     * Linked lock object, separate from boundLockId; neither it nor owner takes part in equals or
     * hashCode, and nothing here keeps it consistent with boundLockId.
     */
    private net.dalsalix.mc.model.Lock boundLock;

    private Owner owner;

    /**
     * Leaves every field null; equals treats null as equal only to null, so two grants built this
     * way are equal and both hash to 0.
     */
    public Grant() {

    }

    /**
     * Sets the eight scalar fields only; boundLock and owner stay null until their setters are
     * called.
     */
    public Grant(String id, String boundLockId, String contactId, Date validFrom, Date validBefore, String state, String boundCardId, String timeRestrictionIcal) {
        this.id = id;
        this.boundLockId = boundLockId;
        this.contactId = contactId;
        this.validFrom = validFrom;
        this.validBefore = validBefore;
        this.state = state;
        this.boundCardId = boundCardId;
        this.timeRestrictionIcal = timeRestrictionIcal;
    }

    /**
     * Requires the exact same class, so a subclass instance never equals a Grant, then compares
     * each scalar field in turn.
     */
    @Override
     public boolean equals(Object o)
        {
            if (this == o) return true;
            if (o == null || Grant.class != o.getClass()) return false;

            Grant grant = (Grant) o;

            if (id != null ? !id.equals(grant.id) : grant.id != null) return false;
            if (boundLockId != null ? !boundLockId.equals(grant.boundLockId) : grant.boundLockId != null)
                return false;
            if (contactId != null ? !contactId.equals(grant.contactId) : grant.contactId != null)
                return false;
            if (validFrom != null ? !validFrom.equals(grant.validFrom) : grant.validFrom != null)
                return false;
            if (validBefore != null ? !validBefore.equals(grant.validBefore) : grant.validBefore != null)
                return false;

            if (timeRestrictionIcal != null ? !timeRestrictionIcal.equals(grant.timeRestrictionIcal) : grant.timeRestrictionIcal != null)
                return false;
            if (state != null ? !state.equals(grant.state) : grant.state != null) return false;
            return !(boundCardId != null ? !boundCardId.equals(grant.boundCardId) : grant.boundCardId != null);
        }

    public String getBoundCardId()
    {
        return boundCardId;
    }

    public net.dalsalix.mc.model.Lock getBoundLock()
    {
        return boundLock;
    }

    public String getBoundLockId()
    {
        return boundLockId;
    }

    public String getContactId()
    {
        return contactId;
    }

    public String getId()
    {
        return id;
    }

    public Owner getOwner() { return owner; }

    public String getState() { return state; }

    public String getTimeRestrictionIcal()
    {
        return timeRestrictionIcal;
    }

    /**
     * Returns the stored Date itself, so changing it changes this grant's equals and hashCode; a
     * grant changed that way while in a hash set can no longer be found there.
     */
    public Date getValidBefore()
    {
        return validBefore;
    }

    public Date getValidFrom()
    {
        return validFrom;
    }

    /**
     * Folds the same eight fields as equals with the multiply-by-31 step; for example a grant
     * whose fields are all null except id hashes to id.hashCode() times 31 to the seventh power,
     * with int overflow wrapping.
     */
    @Override
     public int hashCode()
    {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (boundLockId != null ? boundLockId.hashCode() : 0);
        result = 31 * result + (contactId != null ? contactId.hashCode() : 0);
        result = 31 * result + (validFrom != null ? validFrom.hashCode() : 0);
        result = 31 * result + (validBefore != null ? validBefore.hashCode() : 0);
        result = 31 * result + (state != null ? state.hashCode() : 0);
        result = 31 * result + (boundCardId != null ? boundCardId.hashCode() : 0);
        result = 31 * result + (timeRestrictionIcal != null ? timeRestrictionIcal.hashCode() : 0);
        return result;
    }

    public void setBoundCardId(String boundCardId)
    {
        this.boundCardId = boundCardId;
    }

    public void setBoundLock(net.dalsalix.mc.model.Lock boundLock)
    {
        this.boundLock = boundLock;
    }

    public void setBoundLockId(String boundLockId)
    {
        this.boundLockId = boundLockId;
    }

    public void setContactId(String contactId)
    {
        this.contactId = contactId;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public void setOwner(Owner owner) {this.owner = owner; }
    public void setState(String state) {this.state = state; }

    public void setTimeRestrictionIcal(String timeRestrictionIcal)
    {
        this.timeRestrictionIcal = timeRestrictionIcal;
    }

    public void setValidBefore(Date validBefore)
    {
        this.validBefore = validBefore;
    }

    public void setValidFrom(Date validFrom)
    {
        this.validFrom = validFrom;
    }
}

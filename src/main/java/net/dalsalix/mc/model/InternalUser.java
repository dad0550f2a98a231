package net.dalsalix.mc.model;

import java.util.Date;

/** A user signed in on this device: the server's user id, this device's mobile id, e-mail and sign-in time. */
public class InternalUser {

    private String id;
    private String mobileId;
    private String email;
    private Date signInTime;

    public String getId() {
        return id;
    }

    public String getMobileId() {
        return mobileId;
    }

    public void setMobileId(String mobileId) {
        this.mobileId = mobileId;
    }

    public void setSignInTime(Date signInTime) {
        this.signInTime = signInTime;
    }

    @Override
    public String toString() {
        return "InternalUser{id=" + id + ", mobileId=" + mobileId + ", email=" + email + ", signInTime=" + signInTime + "}";
    }
}

package com.zallevo.mobile.model;

import java.util.Date;

import net.dalsalix.mc.model.Grant;

/** A stored key: its grant (null if it could not be fetched) and its validity dates. */
public class KeyDetails {

    private final String grantId;
    private final Grant grant;
    private final Date validBefore;
    private final Date renewableFrom;
    private final Date autorenewedAt;
    private final Date autorenewedBefore;

    public KeyDetails(String grantId, Grant grant, Date validBefore, Date renewableFrom, Date autorenewedAt,
                      Date autorenewedBefore) {
        this.grantId = grantId;
        this.grant = grant;
        this.validBefore = validBefore;
        this.renewableFrom = renewableFrom;
        this.autorenewedAt = autorenewedAt;
        this.autorenewedBefore = autorenewedBefore;
    }

    public String getGrantId() {
        return grantId;
    }
}

/*
 * Returns, besides BaseResponse's result, the PIN token, the session token, the tip rule and the
 * identity detail that lists the user's granted rights. The object fields read null until set, so
 * callers must check TipRule and IdentityDetail before reading through them.
 */
package com.norsalio.sdk.mobile.service.merchant.client.contracts;

import com.norsalio.sdk.mobile.service.commons.client.contracts.BaseResponse;

/**
 * Answer to SetPin: the token to sign in with the PIN later and the session opened now.
 */
public class SetPinResponse extends BaseResponse {
    private String PinToken;
    private String SessionToken;
    /**
     * These field names equal their type names. Java still resolves the name in a declaration
     * position to the type, so the declarations compile.
     */
    private TipRule TipRule;
    private IdentityDetail IdentityDetail;

    public String getPinToken() {
        return PinToken;
    }

    public void setPinToken(String pinToken) {
        PinToken = pinToken;
    }

    public String getSessionToken() {
        return SessionToken;
    }

    public void setSessionToken(String sessionToken) {
        SessionToken = sessionToken;
    }

    public TipRule getTipRule() {
        return TipRule;
    }

    public void setTipRule(TipRule tipRule) {
        TipRule = tipRule;
    }

    public IdentityDetail getIdentityDetail() {
        return IdentityDetail;
    }

    public void setIdentityDetail(IdentityDetail identityDetail) {
        IdentityDetail = identityDetail;
    }
}

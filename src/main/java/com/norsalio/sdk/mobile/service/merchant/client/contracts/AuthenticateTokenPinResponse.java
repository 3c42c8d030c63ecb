/*
 * Gson builds this holder from the authenticateTokenPin answer through MerchantRestClient.post.
 * Fields the server omits stay null, or 0 for DefaultCountryCode.
 */
package com.norsalio.sdk.mobile.service.merchant.client.contracts;

import com.norsalio.sdk.mobile.service.commons.client.contracts.BaseResponse;

/**
 * Answer to a PIN sign-in: the new session and what the merchant may do.
 */
public class AuthenticateTokenPinResponse extends BaseResponse {
    private String SessionToken;
    /**
     * The field shares its type's name. In expressions the name means the field, and in type
     * positions, such as the getter's return type, it still means the class.
     */
    private TipRule TipRule;
    private IdentityDetail IdentityDetail;
    /**
     * This is an int, so an absent value reads as 0 and not null.
     */
    private int DefaultCountryCode;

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

    public int getDefaultCountryCode() {
        return DefaultCountryCode;
    }

    public void setDefaultCountryCode(int defaultCountryCode) {
        DefaultCountryCode = defaultCountryCode;
    }
}

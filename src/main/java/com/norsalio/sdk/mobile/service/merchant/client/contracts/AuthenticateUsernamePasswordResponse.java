/*
 * Response to a username and password authentication, carrying a change key and a PIN token on top
 * of the shared BaseResponse fields; the setters store values unchanged.
 */
package com.norsalio.sdk.mobile.service.merchant.client.contracts;

import com.norsalio.sdk.mobile.service.commons.client.contracts.BaseResponse;

public class AuthenticateUsernamePasswordResponse extends BaseResponse {
    private String ChangeKey;
    private String PinToken;

    public String getChangeKey() {
        return ChangeKey;
    }

    public String getPinToken() {
        return PinToken;
    }

    public void setChangeKey(String changeKey) {
        ChangeKey = changeKey;
    }

    public void setPinToken(String pinToken) {
        PinToken = pinToken;
    }
}

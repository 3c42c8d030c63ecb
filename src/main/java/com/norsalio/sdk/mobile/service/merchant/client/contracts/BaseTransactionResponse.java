/*
 * Common result fields for transaction calls, adding an attempt number and an authorization code
 * to BaseResponse. Gson's @SerializedName maps the m-prefixed fields to the JSON keys
 * AttemptNumber and AuthorizationCode.
 */
package com.norsalio.sdk.mobile.service.merchant.client.contracts;

import com.google.gson.annotations.SerializedName;
import com.norsalio.sdk.mobile.service.commons.client.contracts.BaseResponse;

public class BaseTransactionResponse extends BaseResponse {

    @SerializedName("AttemptNumber")
    public int mAttemptNumber;

    @SerializedName("AuthorizationCode")
    private String mAuthorizationCode;

    /**
     * Stays 0 when the JSON has no AttemptNumber key, because Gson leaves an absent primitive at
     * its default.
     */
    public int getAttemptNumber() {
        return mAttemptNumber;
    }

    public String getAuthorizationCode() {
        return mAuthorizationCode;
    }

    public void setAttemptNumber(int attemptNumber) {
        mAttemptNumber = attemptNumber;
    }

    public void setAuthorizationCode(String authorizationCode) {
        mAuthorizationCode = authorizationCode;
    }
}

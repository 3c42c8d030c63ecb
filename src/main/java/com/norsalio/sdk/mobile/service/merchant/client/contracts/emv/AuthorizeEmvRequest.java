/*
 * Adds an EMV payload to the inherited card-swipe authorization fields, so one request object
 * carries both when Gson turns it into JSON.
 */
package com.norsalio.sdk.mobile.service.merchant.client.contracts.emv;

import com.google.gson.annotations.SerializedName;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.AuthorizeCardSwipeRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.emv.model.MobileEmvPayload;

public class AuthorizeEmvRequest extends AuthorizeCardSwipeRequest {

    /**
     * Gson uses this key, not the field name, both when writing and when reading.
     */
    @SerializedName("EmvPayload")
    private MobileEmvPayload mMobileEmvPayload;

    public MobileEmvPayload getMobileEmvPayload() {
        return mMobileEmvPayload;
    }

    public void setMobileEmvPayload(MobileEmvPayload mobileEmvPayload) {
        this.mMobileEmvPayload = mobileEmvPayload;
    }
}

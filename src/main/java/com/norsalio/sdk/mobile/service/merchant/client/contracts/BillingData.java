/*
 * Billing email and postal code, with Gson's @SerializedName mapping the private m-prefixed fields
 * to the JSON keys Email and PostalCode; a missing key leaves its field null.
 */
package com.norsalio.sdk.mobile.service.merchant.client.contracts;

import com.google.gson.annotations.SerializedName;

public class BillingData {
    @SerializedName("Email")
    private String mEmail;
    @SerializedName("PostalCode")
    private String mPostalCode;

    public String getEmail() {
        return mEmail;
    }

    public String getPostalCode() {
        return mPostalCode;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public void setPostalCode(String postalCode) {
        mPostalCode = postalCode;
    }
}

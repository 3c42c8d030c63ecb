/*
 * Billing details attached to an authorization: a numeric country code and a postal code, both
 * stored without validation.
 */
package com.norsalio.sdk.mobile.service.merchant.client.contracts;

public class AuthorizationBillingData {

    // ISO 3166 numeric code for the United States
    private int CountryCode = 840;
    private String PostalCode;

    public int getCountryCode() {
        return CountryCode;
    }

    public String getPostalCode() {
        return PostalCode;
    }

    /**
     * Any int is accepted here; a new instance keeps 840 until this is called.
     */
    public void setCountryCode(int countryCode) {
        CountryCode = countryCode;
    }

    public void setPostalCode(String postalCode) {
        PostalCode = postalCode;
    }
}

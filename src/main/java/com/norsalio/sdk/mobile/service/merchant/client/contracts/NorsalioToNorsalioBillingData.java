package com.norsalio.sdk.mobile.service.merchant.client.contracts;

/**
 * Recipient of a transfer: the e-mail comes from BillingData, the whole name goes into FirstName.
 */
public class NorsalioToNorsalioBillingData extends BillingData {
    private String FirstName;

    public String getFirstName() {
        return FirstName;
    }

    public void setFirstName(String firstName) {
        FirstName = firstName;
    }
}

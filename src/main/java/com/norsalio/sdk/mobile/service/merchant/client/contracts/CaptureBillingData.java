/*
 * Billing data for a capture request, holding only an email address.
 */
package com.norsalio.sdk.mobile.service.merchant.client.contracts;

public class CaptureBillingData {
    private String Email;

    public String getEmail() {
        return Email;
    }

    public void setEmail(String email) {
        Email = email;
    }
}

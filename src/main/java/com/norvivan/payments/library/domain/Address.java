package com.norvivan.payments.library.domain;

/**
 * Billing address sent with a payment; only the postal code is used.
 */
public class Address {
    private String postalCode;

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }
}

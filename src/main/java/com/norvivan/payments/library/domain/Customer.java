package com.norvivan.payments.library.domain;

/**
 * Customer of a payment; the e-mail address receives the receipt.
 */
public class Customer {
    private String email;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}

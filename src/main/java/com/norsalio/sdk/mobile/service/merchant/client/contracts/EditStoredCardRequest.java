/*
 * Request body for editStoredCard. PayerId and PaymentMethodId select the card, and the other
 * fields carry the values sent for its holder. Nothing here checks formats.
 */
package com.norsalio.sdk.mobile.service.merchant.client.contracts;

import com.norsalio.sdk.mobile.service.commons.client.contracts.SessionValidationRequest;

/**
 * New holder data for one stored card; a null Email means none.
 */
public class EditStoredCardRequest extends SessionValidationRequest {
    /**
     * PayerId is a long, so an unset value goes out as 0 rather than being left out. It is a
     * String in CaptureAuthorizedTransactionRequest.
     */
    private long PayerId;
    private String PaymentMethodId;
    private String Name;
    /**
     * The expiration date is free text, and its format is not enforced on this side.
     */
    private String ExpirationDate;
    private String PostalCode;
    private String Email;

    public long getPayerId() {
        return PayerId;
    }

    public void setPayerId(long payerId) {
        PayerId = payerId;
    }

    public String getPaymentMethodId() {
        return PaymentMethodId;
    }

    public void setPaymentMethodId(String paymentMethodId) {
        PaymentMethodId = paymentMethodId;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getExpirationDate() {
        return ExpirationDate;
    }

    public void setExpirationDate(String expirationDate) {
        ExpirationDate = expirationDate;
    }

    public String getPostalCode() {
        return PostalCode;
    }

    public void setPostalCode(String postalCode) {
        PostalCode = postalCode;
    }

    public String getEmail() {
        return Email;
    }

    public void setEmail(String email) {
        Email = email;
    }
}

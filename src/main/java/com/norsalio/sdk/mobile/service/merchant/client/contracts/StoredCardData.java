/*
 * Holds one stored card on top of BaseCreditCard. It overrides the tag, holder name, card number
 * and expiration getters with values kept here, and adds postal code, e-mail, payer id and payment
 * method id. The setters store values without checks, and String fields stay null until set.
 */
package com.norsalio.sdk.mobile.service.merchant.client.contracts;

/**
 * A card stored on the server for the merchant. CardNumber is masked; ExpirationDate is MMYY.
 */
public class StoredCardData extends BaseCreditCard {
    private String CardNumber;
    private String CardHolderName;
    private String ExpirationDate;
    private String PostalCode;
    private String Email;
    /**
     * A primitive long, so an unset payer id reads 0 rather than null.
     */
    private long PayerId;
    private String PaymentMethodId;
    private String Tag;

    /**
     * Overrides the BaseCreditCard getter, so code that holds this object as a BaseCreditCard
     * reads this class's Tag field.
     */
    @Override
    public String getTag() {
        return Tag;
    }

    @Override
    public String getCardHolderName() {
        return CardHolderName;
    }

    /**
     * Returns the number exactly as stored. CardHelper.formatStoredCardNumber("411111******1111")
     * groups it as "4111 11** **** 1111" for display.
     */
    @Override
    public String getCardNumber() {
        return CardNumber;
    }

    @Override
    public String getExpirationDate() {
        return ExpirationDate;
    }

    public String getPostalCode() {
        return PostalCode;
    }

    public String getEmail() {
        return Email;
    }

    public long getPayerId() {
        return PayerId;
    }

    public String getPaymentMethodId() {
        return PaymentMethodId;
    }

    public void setTag(String tag) {
        Tag = tag;
    }

    public void setCardHolderName(String cardHolderName) {
        CardHolderName = cardHolderName;
    }

    public void setCardNumber(String cardNumber) {
        CardNumber = cardNumber;
    }

    public void setExpirationDate(String expirationDate) {
        ExpirationDate = expirationDate;
    }

    public void setPostalCode(String postalCode) {
        PostalCode = postalCode;
    }

    public void setEmail(String email) {
        Email = email;
    }

    public void setPayerId(long payerId) {
        PayerId = payerId;
    }

    public void setPaymentMethodId(String paymentMethodId) {
        PaymentMethodId = paymentMethodId;
    }
}

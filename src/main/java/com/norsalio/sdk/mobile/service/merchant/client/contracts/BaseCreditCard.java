package com.norsalio.sdk.mobile.service.merchant.client.contracts;

/**
 * Abstract read-only view of a card, exposing its tag, holder name, number and expiration date as
 * strings.
 */
public abstract class BaseCreditCard {
    public abstract String getTag();
    public abstract String getCardHolderName();
    public abstract String getCardNumber();
    public abstract String getExpirationDate();
}

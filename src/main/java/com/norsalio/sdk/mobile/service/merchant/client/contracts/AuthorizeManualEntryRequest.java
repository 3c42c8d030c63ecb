/*
 * Extends the card-swipe request with keyed card data, inheriting CardData, BillingData,
 * SwipeCardData and ShouldStore. authorizeManualEntry sends it.
 */
package com.norsalio.sdk.mobile.service.merchant.client.contracts;

/**
 * Authorizes an amount on a keyed card.
 */
public class AuthorizeManualEntryRequest extends AuthorizeCardSwipeRequest {
    private ManualCardData ManualCardData;

    public ManualCardData getManualCardData() {
        return ManualCardData;
    }

    public void setManualCardData(ManualCardData manualCardData) {
        ManualCardData = manualCardData;
    }
}

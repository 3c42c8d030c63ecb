package com.norsalio.sdk.mobile.service.merchant.client.contracts;

import com.norsalio.sdk.mobile.service.commons.client.contracts.SessionValidationRequest;

/**
 * Authorizes an amount on a card read by a reader (the NORSALIO gateway's AUTH/SALE); base of the
 * other card authorization requests. With ShouldStore the card is also stored (PayerId and
 * PaymentMethodId come back).
 */
public class AuthorizeCardSwipeRequest extends SessionValidationRequest {
    private AuthorizationCardData CardData;
    private BillingData BillingData;
    private SwipeCardData SwipeCardData;
    private boolean ShouldStore;

    public AuthorizationCardData getCardData() {
        return CardData;
    }

    public void setCardData(AuthorizationCardData cardData) {
        CardData = cardData;
    }

    public BillingData getBillingData() {
        return BillingData;
    }

    public void setBillingData(BillingData billingData) {
        BillingData = billingData;
    }

    public SwipeCardData getSwipeCardData() {
        return SwipeCardData;
    }

    public void setSwipeCardData(SwipeCardData swipeCardData) {
        SwipeCardData = swipeCardData;
    }

    public boolean getShouldStore() {
        return ShouldStore;
    }

    public void setShouldStore(boolean shouldStore) {
        ShouldStore = shouldStore;
    }
}

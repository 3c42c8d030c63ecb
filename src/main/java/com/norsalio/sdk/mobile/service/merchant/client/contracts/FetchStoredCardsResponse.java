/*
 * Gson builds this holder from the fetchStoredCards answer.
 */
package com.norsalio.sdk.mobile.service.merchant.client.contracts;

import com.norsalio.sdk.mobile.service.commons.client.contracts.BaseResponse;

/**
 * The merchant's stored cards.
 */
public class FetchStoredCardsResponse extends BaseResponse {
    /**
     * A missing key leaves this null, while an empty JSON array gives length 0, so callers must
     * check both cases.
     */
    private StoredCardData[] StoredCards;

    public StoredCardData[] getStoredCards() {
        return StoredCards;
    }

    public void setStoredCards(StoredCardData[] storedCards) {
        StoredCards = storedCards;
    }
}

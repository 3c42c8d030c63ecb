/*
 * Carries one prompt for the cardholder: the interaction type, the application names to choose
 * from, the final amount, the card data source and the commercial card fields.
 * CardholderInteractionResult is built with a CardholderInteractionResultType too, so an answer
 * can carry the same type as its request. Getters and setters pass values through without checks.
 */
package com.norvivan.payments.library.domain;

import com.norsalio.sdk.transaction.enums.CardDataSource;

import types.CardholderInteractionResultType;
import types.CommercialField;

/**
 * A question TransactionManager puts to the cardholder through the app.
 */
public class CardholderInteractionRequest {
    private CardholderInteractionResultType cardholderInteractionType;
    /**
     * The setter keeps the caller's array and the getter returns that same array, so changes to
     * its elements are shared.
     */
    private String[] supportedApplications;
    /**
     * A boxed Long, so null means no amount was given. Unboxing a null into a long throws
     * NullPointerException, so check it before any arithmetic.
     */
    private Long finalTransactionAmount;
    private CardDataSource cardDataSourceType;
    /**
     * Null until set. As with the application names, the array itself is shared between the caller
     * and this object.
     */
    private CommercialField[] commercialCardDataFields;

    public CardholderInteractionResultType getCardholderInteractionType() {
        return cardholderInteractionType;
    }

    public void setCardholderInteractionType(CardholderInteractionResultType type) {
        this.cardholderInteractionType = type;
    }

    public String[] getSupportedApplications() {
        return supportedApplications;
    }

    public void setSupportedApplications(String[] supportedApplications) {
        this.supportedApplications = supportedApplications;
    }

    public Long getFinalTransactionAmount() {
        return finalTransactionAmount;
    }

    public void setFinalTransactionAmount(Long finalTransactionAmount) {
        this.finalTransactionAmount = finalTransactionAmount;
    }

    public CardDataSource getCardDataSourceType() {
        return cardDataSourceType;
    }

    public void setCardDataSourceType(CardDataSource cardDataSourceType) {
        this.cardDataSourceType = cardDataSourceType;
    }

    public CommercialField[] getCommercialCardDataFields() {
        return commercialCardDataFields;
    }

    public void setCommercialCardDataFields(CommercialField[] commercialCardDataFields) {
        this.commercialCardDataFields = commercialCardDataFields;
    }
}

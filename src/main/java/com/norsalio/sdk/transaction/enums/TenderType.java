package com.norsalio.sdk.transaction.enums;

/**
 * This enum is for tender types.
 */
public enum TenderType {
    /**
     * Receipt holds one of these and prints its name in toString.
     */
    CreditCard,
    DebitCard,
    GiftCard,
    Check,
    Cash
}

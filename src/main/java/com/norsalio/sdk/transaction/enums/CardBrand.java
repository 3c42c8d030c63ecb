package com.norsalio.sdk.transaction.enums;

/**
 * This enum is for card brand names.
 */
public enum CardBrand {
    /**
     * Receipt.toString prints these constant names exactly as written here.
     */
    Visa,
    Discover,
    Jcb,
    UnionPay,
    MasterCard,
    Maestro,
    AmericanExpress
}

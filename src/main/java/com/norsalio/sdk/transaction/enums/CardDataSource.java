package com.norsalio.sdk.transaction.enums;

/**
 * This enum is for card data source descriptions.
 */
public enum CardDataSource {
    /**
     * Receipt parcels the ordinal as one byte, so keep this order.
     */
    Swipe("Swiped"),
    Insert("Chip"),
    Tap("Contactless"),
    FallbackSwipe("Fallback Swipe"),
    ManualKeyed("Manual"),
    TapMsr("Contactless");

    public final String displayName;

    CardDataSource(String displayName) {
        this.displayName = displayName;
    }
}

package types;

/**
 * Commercial card kinds that need extra data after an approval.
 */
public enum CommercialCardType {
    BUSINESS, CORPORATE, PURCHASE
}

package types;

/**
 * Commercial-card fields the cardholder may be asked for.
 */
public enum CommercialField {
    PURCHASE_ORDER_NUMBER, SUPPLIER_REF_NUMBER, CUSTOMER_REF_ID, SHIP_TO_ZIP, CHARGE_DESCRIPTOR
}

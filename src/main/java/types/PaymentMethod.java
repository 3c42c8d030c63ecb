package types;

/**
 * Reason sent with a void: asked by the customer, the card declined after the host approved, or the host asked for it.
 */
public enum PaymentMethod {
    VOIDED_BY_CUSTOMER, DECLINED_BY_CARD, REVERSAL_REQUESTED_BY_HOST
}

package flow;

/**
 * How the card of the current payment is entered, chosen on the payment method step.
 */
public enum CardEntryMode {
    MANUAL,
    TEXT_INVOICE,
    STORED_CARD
}

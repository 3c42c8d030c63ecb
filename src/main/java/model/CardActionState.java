package model;

/**
 * What the cardholder last did with the card at the reader; kept by the payment flow across
 * recreation.
 */
public enum CardActionState {
    Inserted
}

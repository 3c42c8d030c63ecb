package types;

/**
 * What TransactionManager asks the cardholder, and what the app's answer is about.
 */
public enum CardholderInteractionResultType {
    EMV_APPLICATION_SELECTION, FINAL_AMOUNT_REQUEST, FINAL_AMOUNT_CONFIRMATION, REQUEST_PROCEED_HOST_PROCESSING, COMMERCIAL_CARD_DATA_ENTRY
}

package w6;

/**
 * How card data was entered (field of TransactionRequest2).
 */
public enum EntryMode {
    SWIPED, KEYED
}

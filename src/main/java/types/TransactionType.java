package types;

/**
 * Kind of transaction the app asks TransactionManager to run.
 */
public enum TransactionType {
    FORCED_AUTH, AUTH, SALE, REFUND, PARTIAL_REFUND, CAPTURE, TIP_ADJUST, VOID, BATCH_CLOSE, VERIFY, TOKENIZE
}

package types;

/**
 * Outcome of a transaction as delivered to the app.
 */
public enum TransactionResult {
    APPROVED, DECLINED_OFFLINE, DECLINED_ONLINE, CANCELLED, POST_AUTH_REVERSAL, SAF
}

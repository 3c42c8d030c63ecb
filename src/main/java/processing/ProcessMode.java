package processing;

/**
 * Whether PendingProcessService forwards one stored payment or all of them.
 */
public enum ProcessMode {
    SINGLE_TRANSACTION,
    BATCH_TRANSACTIONS
}

package app.transaction;

/**
 * Listener for terminal info that arrives before a connect completes; TransactionManager keeps a
 * field of this type but never sets it.
 */
interface PendingTerminalListener {
}

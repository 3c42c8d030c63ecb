package terminaltypes;

/**
 * How a terminal ended a card session.
 */
public enum TerminalResponseCode {
    APPROVED_ONLINE, APPROVED_OFFLINE, DECLINED_OFFLINE, DECLINED_ONLINE, TRANSACTION_CANCELLED, REVERSAL_REQUIRED
}

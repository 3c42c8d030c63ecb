package terminaltypes;

/**
 * Requests sent to a terminal.
 */
public enum TerminalRequestType {
    SETUP, TENDER_GOODS, TENDER_REFUND
}

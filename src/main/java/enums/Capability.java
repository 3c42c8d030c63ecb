package enums;

/**
 * Card input capability of the terminal.
 */
public enum Capability {
    MAGSTRIPE_ICC_KEYED_ENTRY_ONLY
}

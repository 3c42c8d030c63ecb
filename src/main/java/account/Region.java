package account;

/**
 * The merchant account's type: its country, or a master-merchant / commissions account. The ordinal
 * is stored in the user settings, so the order is fixed. toString gives the short code that
 * screens compare against ("MM", "CM") and that prefixes analytics labels.
 */
public enum Region {
    USA("US"),
    CANADA("CA"),
    AUSTRALIA("AU"),
    NEW_ZEALAND("NZ"),
    MASTER_MERCHANT("MM"),
    COMMISSIONS("CM");

    private final String code;

    Region(String code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return code;
    }
}

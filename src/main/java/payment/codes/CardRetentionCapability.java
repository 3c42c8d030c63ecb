/*
 * Card retention capabilities, coded as the ASCII values of the digits 0 and 1.
 */
package payment.codes;

public enum CardRetentionCapability {
    NONE(48), //ascii "0"
    TERMINAL_CAPTURES_CARD(49);  //ascii "1"

    public final int code;

    CardRetentionCapability(int code) {
        this.code = code;
    }
}

/*
 * Chip transaction outcomes, with plain integer codes 0 to 4 rather than character values.
 */
package payment.codes;

public enum ChipTransactionResult {
    UNDEFINED(0),
    SUCCESSFUL(1),
    FAILED(2),
    NOT_A_CHIP_TRANSACTION(3),
    UNKNOWN(4);

    public final int code;

    ChipTransactionResult(int code) {
        this.code = code;
    }
}

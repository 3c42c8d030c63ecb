/*
 * Receipt capabilities, each coded as the ASCII value of one digit character, 1 through 4.
 */
package payment.codes;

public enum ReceiptCapability {
    NONE(49), //ascii "1"
    PRINTING_ONLY(50), //ascii "2"
    DISPLAY_ONLY(51), //ascii "3"
    PRINTING_AND_DISPLAY(52);  //ascii "4"

    public final int code;

    ReceiptCapability(int code) {
        this.code = code;
    }
}

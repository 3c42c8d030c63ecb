/*
 * Card output capabilities, each coded as the ASCII value of one digit character, 1 through 4.
 */
package payment.codes;

public enum CardOutputCapability {
    NONE(49), //ascii "1"
    MAG_STRIPE_WRITE(50), //ascii "2"
    INTEGRATED_CHIP_CARD(51), //ascii "3"
    OTHER(52);  //ascii "4"

    public final int code;

    CardOutputCapability(int code) {
        this.code = code;
    }
}

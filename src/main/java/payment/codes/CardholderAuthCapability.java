/*
 * Cardholder authentication capabilities, each coded as the ASCII value of one digit; the codes
 * skip 3 and 4.
 */
package payment.codes;

public enum CardholderAuthCapability {
    NO_CAPABILITY(48), //ascii "0"
    PIN_ENTRY(49), //ascii "1"
    ELECTRONIC_SIGNATURE(50), //ascii "2"
    INOPERATIVE(53), //ascii "5"
    OTHER(54);  //ascii "6"

    public final int code;

    CardholderAuthCapability(int code) {
        this.code = code;
    }
}

package payment.codes;

/**
 * Codes are ASCII character values. Digits 0-6 and 9 map to 48-54 and 57. Letters M, P, Q, S, T
 * map to 77, 80, 81, 83, 84.
 */
public enum TerminalOperatingEnvironment {
    NO_TERMINAL(48),  //ascii "0"
    ON_MERCHANT_PREMISES_ATTENDED(49), //ascii "1"
    ON_MERCHANT_PREMISES_UNATTENDED(50), //ascii "2"
    OFF_MERCHANT_PREMISES_ATTENDED(51), //ascii "3"
    OFF_MERCHANT_PREMISES_UNATTENDED(52), //ascii "4"
    ON_CARDHOLDER_PREMISES_UNATTENDED(53), //ascii "5"
    OFF_CARDHOLDER_PREMISES_UNATTENDED(54), //ascii "6"
    OFF_MERCHANT_PREMISES_MERCHANT_MOBILE_POS(57), //ascii "9"
    ON_MERCHANT_PREMISES_MERCHANT_MOBILE_POS(77), //ascii "M"
    OFF_MERCHANT_PREMISES_CARDHOLDER_MOBILE_POS(80), //ascii "P"
    ON_MERCHANT_PREMISES_CARDHOLDER_MOBILE_POS(81), //ascii "Q"
    ELECTRONIC_DELIVERY_OF_PRODUCT(83), //ascii "S"
    PHYSICAL_DELIVERY_OF_PRODUCT(84);  //ascii "T"

    public final int code;

    TerminalOperatingEnvironment(int code) {
        this.code = code;
    }
}

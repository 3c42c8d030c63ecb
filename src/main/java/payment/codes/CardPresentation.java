package payment.codes;

/**
 * Codes are ASCII character values: digits 48-49, letters 87-90.
 */
public enum CardPresentation {
    NOT_PRESENT(48), //ascii "0"
    PRESENT(49), //ascii "1"
    TRANSPONDER(87), //ascii "W"
    CONTACTLESS_CHIP(88), //ascii "X"
    DIGITAL_WALLET(90);  //ascii "Z"

    public final int code;

    CardPresentation(int code) {
        this.code = code;
    }
}

package payment.codes;

import types.TerminalType;

/**
 * The reader a stored offline payment was read with, as the number kept in the SAF database.
 */
public enum TerminalCode {
    Unknown(0, null),
    MobyBdk(1, TerminalType.INGENICO_MOBY_8500),
    Moby3000(2, TerminalType.INGENICO_MOBY_3000),
    Moby3000_NorsaLio(3, TerminalType.INGENICO_MOBY_3000_NORSALIO),
    Bbpos(4, TerminalType.BBPOS_C2X),
    RoamData(5, TerminalType.ROAM_G5X_TSYS_DECRYPTION),
    SyviViaADynamo(6, TerminalType.SYVIVIA_ADYNAMO);

    public final int code;
    private final TerminalType terminalType;

    TerminalCode(int code, TerminalType terminalType) {
        this.code = code;
        this.terminalType = terminalType;
    }

    /** Never null: a reader without a code is Unknown. */
    public static TerminalCode ofTerminalType(TerminalType terminalType) {
        for (TerminalCode value : values()) {
            if (value.terminalType == terminalType) {
                return value;
            }
        }
        return Unknown;
    }

    /** Never null: a number without a reader is Unknown. */
    public static TerminalCode ofCode(int code) {
        for (TerminalCode value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        return Unknown;
    }
}

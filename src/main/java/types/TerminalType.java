package types;

/**
 * Card readers the app drives; chip readers need an AID/TAC setup round-trip after connecting.
 */
public enum TerminalType {
    ROAM_G5X_TSYS_DECRYPTION(false),
    SYVIVIA_ADYNAMO(false),
    BBPOS_C2X(true),
    INGENICO_MOBY_3000(true),
    INGENICO_MOBY_3000_NORSALIO(true),
    INGENICO_MOBY_8500(true);

    public final boolean requiresSetup;

    TerminalType(boolean requiresSetup) {
        this.requiresSetup = requiresSetup;
    }
}

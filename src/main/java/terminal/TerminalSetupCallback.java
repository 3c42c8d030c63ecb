package terminal;

/**
 * Result of TerminalAidLoader.load.
 */
public interface TerminalSetupCallback {
    void onSuccess();

    void onError(String error);
}

package terminal;

import terminalmessages.TerminalInteractionRequest;
import terminalmessages.TerminalRequest;

/**
 * Drives one card reader for TransactionManager. Calls come on TransactionManager's worker thread;
 * results go to the TerminalControllerListener given at creation.
 */
public interface TerminalController {
    void connect();

    void disconnect();

    void sendRequest(TerminalRequest request);

    void sendInteractionResponse(TerminalInteractionRequest response);

    /**
     * Ends the running card session with TRANSACTION_CANCELLED.
     */
    void cancel();
}

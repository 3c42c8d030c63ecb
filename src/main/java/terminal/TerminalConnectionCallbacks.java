/*
 * Receives how a connection ended: either the connected terminal's info or an error.
 */
package terminal;

import com.norvivan.payments.library.domain.TerminalInfo;

import errors.ErrorMessage;

/**
 * The app's side of TransactionManager.connect.
 */
public interface TerminalConnectionCallbacks {
    void onConnected(TerminalInfo terminalInfo);

    void onError(ErrorMessage error);
}

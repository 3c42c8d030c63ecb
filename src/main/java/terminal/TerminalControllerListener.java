package terminal;

import com.norvivan.payments.library.domain.TerminalInfo;

import terminalmessages.TerminalHostEvent;
import terminalmessages.TerminalResponse;
import terminaltypes.TerminalStatus;
import types.ConnectionError;

/**
 * What a terminal controller reports back to TransactionManager.
 */
public interface TerminalControllerListener {
    void onDisconnected();

    void onTerminalInfo(TerminalInfo terminalInfo);

    /**
     * Always with a TerminalInfo (TransactionManager sets its terminal type).
     */
    void onConnected(TerminalInfo terminalInfo);

    /**
     * The error is never null.
     */
    void onError(ConnectionError error, String message);

    void onTerminalResponseReceived(TerminalResponse response);

    void onTerminalStatusUpdate(TerminalStatus status);

    void onHostRequest(TerminalHostEvent event);
}

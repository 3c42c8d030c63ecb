/*
 * Reports which terminal types a factory supports and which connection types each of them allows.
 * It builds a controller that reports to the listener it is given.
 */
package terminal;

import android.content.Context;

import com.norvivan.payments.library.domain.TerminalConfiguration;
import com.norvivan.payments.library.domain.TransactionConfiguration;

import types.ConnectionType;
import types.TerminalType;

/**
 * Creates terminal controllers for the terminal types it supports (see FactoryRegistry).
 */
public interface TerminalControllerFactory {
    TerminalType[] getSupportedTerminalTypes();

    /**
     * Answered per terminal type, so readers made by the same factory can allow different
     * connections.
     */
    ConnectionType[] getSupportedConnectionTypes(TerminalType terminalType);

    TerminalController create(Context context, TerminalConfiguration terminalConfiguration,
                              TransactionConfiguration transactionConfiguration, TerminalControllerListener listener);
}

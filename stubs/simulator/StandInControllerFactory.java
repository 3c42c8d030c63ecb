/*
 * Stand-in: controller factory of the readers without project driver code (see
 * StandInTerminalController).
 */
package simulator;

import android.content.Context;

import com.norvivan.payments.library.domain.TerminalConfiguration;
import com.norvivan.payments.library.domain.TransactionConfiguration;

import terminal.TerminalController;
import terminal.TerminalControllerFactory;
import terminal.TerminalControllerListener;
import types.ConnectionType;
import types.TerminalType;

public class StandInControllerFactory implements TerminalControllerFactory {

  @Override
  public TerminalType[] getSupportedTerminalTypes() {
    return new TerminalType[] {TerminalType.SYVIVIA_ADYNAMO, TerminalType.BBPOS_C2X};
  }

  @Override
  public ConnectionType[] getSupportedConnectionTypes(TerminalType terminalType) {
    return new ConnectionType[] {terminalType == TerminalType.BBPOS_C2X ? ConnectionType.BLUETOOTH : ConnectionType.AUDIO_JACK};
  }

  @Override
  public TerminalController create(Context context, TerminalConfiguration terminalConfiguration,
      TransactionConfiguration transactionConfiguration, TerminalControllerListener listener) {
    return new StandInTerminalController(context, terminalConfiguration, transactionConfiguration, listener);
  }
}

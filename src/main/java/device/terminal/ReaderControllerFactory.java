/*
 * Tells the app which reader types and links it handles and builds the matching controller.
 * ROAM_G5X_TSYS_DECRYPTION maps to the audio jack and the G4x controller; every other type maps to
 * Bluetooth and the Vellerel controller.
 */
package device.terminal;

import android.content.Context;

import com.norvivan.payments.library.domain.TerminalConfiguration;
import com.norvivan.payments.library.domain.TransactionConfiguration;

import terminal.TerminalController;
import terminal.TerminalControllerFactory;
import terminal.TerminalControllerListener;
import types.ConnectionType;
import types.TerminalType;

/**
 * Controllers of the readers the app drives itself: the G4x swiper on the audio jack, the Moby
 * EMV readers over Bluetooth.
 */
public class ReaderControllerFactory implements TerminalControllerFactory {

  @Override
  public TerminalType[] getSupportedTerminalTypes() {
    return new TerminalType[] {TerminalType.ROAM_G5X_TSYS_DECRYPTION, TerminalType.INGENICO_MOBY_3000,
        TerminalType.INGENICO_MOBY_3000_NORSALIO, TerminalType.INGENICO_MOBY_8500};
  }

  @Override
  public ConnectionType[] getSupportedConnectionTypes(TerminalType terminalType) {
    // One link per type. Any type other than ROAM_G5X_TSYS_DECRYPTION gets BLUETOOTH, even one not
    // in the supported list.
    return new ConnectionType[] {terminalType == TerminalType.ROAM_G5X_TSYS_DECRYPTION
        ? ConnectionType.AUDIO_JACK : ConnectionType.BLUETOOTH};
  }

  @Override
  public TerminalController create(Context context, TerminalConfiguration terminalConfiguration,
      TransactionConfiguration transactionConfiguration, TerminalControllerListener listener) {
    if (terminalConfiguration.getTerminalType() == TerminalType.ROAM_G5X_TSYS_DECRYPTION) {
      return new G4xTerminalController(context, terminalConfiguration, transactionConfiguration, listener);
    }
    // The Vellerel controller picks the Moby 8500 only for INGENICO_MOBY_8500 and the Moby 3000
    // for every other type.
    return new VellerelTerminalController(context, terminalConfiguration, transactionConfiguration, listener);
  }
}

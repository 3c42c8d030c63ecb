/*
 * Stand-in for the drivers of readers the project holds no code for (the audio-jack magstripe
 * reader SYVIVIA_ADYNAMO, the Bluetooth chip reader BBPOS_C2X; their vendor libraries are not
 * served). It reads the test card held to the simulated reader (SimulatedReader) and follows the
 * controller contract of the app's own readers.
 */
package simulator;

import android.content.Context;

import com.norsalio.sdk.transaction.enums.CardDataSource;
import com.norvivan.payments.library.domain.CardData;
import com.norvivan.payments.library.domain.TerminalConfiguration;
import com.norvivan.payments.library.domain.TransactionConfiguration;

import device.terminal.ReaderTerminalController;
import devices.TerminalModel;
import gatewaymessages.GatewayResponse;
import terminal.TerminalControllerListener;
import terminalmessages.TerminalHostEvent;
import terminalmessages.TerminalRequest;
import terminaltypes.TerminalEventType;
import terminaltypes.TerminalStatus;
import types.ConnectionError;
import types.TerminalType;

public class StandInTerminalController extends ReaderTerminalController {

  private static final long CARD_WAIT_MS = 60000;

  private volatile TestCard card;

  public StandInTerminalController(Context context, TerminalConfiguration terminalConfiguration,
      TransactionConfiguration transactionConfiguration, TerminalControllerListener listener) {
    super(context, terminalConfiguration, transactionConfiguration, listener);
  }

  private boolean chipReader() {
    return terminalConfiguration.getTerminalType() == TerminalType.BBPOS_C2X;
  }

  @Override
  public void connect() {
    run(() -> listener.onConnected(chipReader()
        ? terminalInfo(TerminalModel.WALKER_C2X_BT.modelName, "1.00.03.47")
        : terminalInfo("aDynamo", "1.0")));
  }

  @Override
  public void disconnect() {
    listener.onDisconnected();
  }

  @Override
  protected void readCard(TerminalRequest terminalRequest) {
    run(() -> {
      listener.onTerminalStatusUpdate(TerminalStatus.WAITING_FOR_CARD);
      if (!SimulatedReader.get().awaitCard(CARD_WAIT_MS, () -> cancelled)) {
        if (!cancelled) {
          listener.onError(ConnectionError.DEVICE_ERROR, "No card was presented.");
        }
        return;
      }
      card = SimulatedReader.get().card();
      listener.onTerminalStatusUpdate(TerminalStatus.CARD_DETECTED);
      if (!chipReader() || !card.isChip()) {
        CardData data = card(CardDataSource.Swipe, card.pan, card.expiry, card.name);
        data.setTrack1("%B" + card.pan + "^" + card.name + "^" + card.expiry + card.serviceCode + "?");
        data.setTrack2(";" + card.pan + "=" + card.expiry + card.serviceCode + "?");
        cardRead(data);
      } else if (card.applications.size() > 1) {
        String[] names = new String[card.applications.size()];
        for (int i = 0; i < names.length; i++) {
          names[i] = card.applications.get(i)[1];
        }
        TerminalHostEvent event = new TerminalHostEvent(TerminalEventType.EMV_APPLICATION_SELECTION);
        event.setSupportedApplications(names);
        listener.onHostRequest(event);
      } else {
        selectApplication(0);
      }
    });
  }

  @Override
  protected void selectApplication(int index) {
    TestCard c = card;
    if (c == null || index < 0 || index >= c.applications.size()) {
      listener.onError(ConnectionError.DEVICE_ERROR, "No such card application.");
      return;
    }
    CardData data = card(CardDataSource.Insert, c.pan, c.expiry, c.name);
    data.setTrack2(c.pan + "=" + c.expiry + c.serviceCode);
    cardRead(data);
  }

  /** The chip approves only what the host approved, unless the card is one that declines. */
  @Override
  protected void completeChip(GatewayResponse hostResponse) {
    boolean hostApproved = hostResponse != null && !hostResponse.hasError() && hostResponse.isApproved();
    finish(finalAnswer(hostApproved && card != null && !card.declinesAfterHost, hostResponse));
  }

  @Override
  protected void stopCardSession(Runnable then) {
    synchronized (SimulatedReader.get()) {
      SimulatedReader.get().notifyAll();
    }
    then.run();
  }

  private static void run(Runnable task) {
    Thread thread = new Thread(task, "stand-in-reader");
    thread.setDaemon(true);
    thread.start();
  }
}

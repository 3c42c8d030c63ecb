/*
 * Drives the G4x audio-jack swiper under the card sessions run by the base controller. connect
 * starts the reader, and readCard waits for one swipe and turns a successful reply into swiped
 * card data for cardRead. The reader field ties these calls together: connect sets it and
 * disconnect clears it, so connect must run first. The base class's cancelled flag drops a swipe
 * reply that arrives after cancel or disconnect.
 */
package device.terminal;

import android.content.Context;

import com.norsalio.sdk.transaction.enums.CardDataSource;
import com.norvivan.payments.library.domain.CardData;
import com.norvivan.payments.library.domain.TerminalConfiguration;
import com.norvivan.payments.library.domain.TransactionConfiguration;

import java.util.EnumMap;

import api.ReaderProvider;
import callbacks.ReaderListener;
import callbacks.ResponseCallback;
import constants.ReaderModel;
import reader.g4x.G4xDeviceManager;
import terminal.TerminalControllerListener;
import terminalmessages.TerminalRequest;
import types.ConnectionError;
import types.DataKey;
import x5.CardEvent;
import x5.ResponseStatus;

/**
 * Controller of the audio-jack swiper (G4x): a card session waits for a swipe, which the swiper
 * decodes and encrypts; the encrypted track and its KSN go to the host.
 */
public class G4xTerminalController extends ReaderTerminalController {

  private ReaderProvider reader;

  public G4xTerminalController(Context context, TerminalConfiguration terminalConfiguration,
      TransactionConfiguration transactionConfiguration, TerminalControllerListener listener) {
    super(context, terminalConfiguration, transactionConfiguration, listener);
  }

  @Override
  public void connect() {
    reader = G4xDeviceManager.getInstance();
    boolean started = reader.initialize(context, new ReaderListener() {
      @Override
      public void onConnected() {
        listener.onConnected(terminalInfo(ReaderModel.G4x.name(), null));
      }

      @Override
      public void onDisconnected() {
        listener.onDisconnected();
      }

      @Override
      public void onError(String message) {
        listener.onError(ConnectionError.CONNECTION_FAILED, message);
      }
    });
    // When initialize returns false, it is reported as CONNECTION_FAILED with a fixed message.
    if (!started) {
      listener.onError(ConnectionError.CONNECTION_FAILED, "The card reader could not be started.");
    }
  }

  /** Releasing the swiper reports the disconnect to the listener. */
  @Override
  public void disconnect() {
    // The swipe wait ends with the swiper; its interruption is not reported.
    cancelled = true;
    if (reader != null) {
      reader.release();
      reader = null;
    }
  }

  @Override
  protected void readCard(TerminalRequest terminalRequest) {
    reader.waitForCardSwipe(new ResponseCallback() {
      @Override
      public void onResponse(EnumMap<DataKey, Object> response) {
        // A reply that comes after cancel or disconnect is dropped, so no card reaches the host
        // once the session was stopped.
        if (cancelled) {
          return;
        }
        // Any status other than Success ends here with a DEVICE_ERROR carrying the reader's error
        // code, and no card data is built.
        if (response.get(DataKey.ResponseCode) != ResponseStatus.Success) {
          listener.onError(ConnectionError.DEVICE_ERROR, "Card reader error: " + response.get(DataKey.ErrorCode));
          return;
        }
        // card() turns the YYMM expiry into MMYY, e.g. "2612" becomes "1226".
        CardData data = card(CardDataSource.Swipe, (String) response.get(DataKey.PAN),
            (String) response.get(DataKey.CardExpDate), (String) response.get(DataKey.CardHolderName));
        data.setTrack2((String) response.get(DataKey.EncryptedTrack));
        data.setKsn((String) response.get(DataKey.KSN));
        // Because the source is Swipe, going to the host clears the session's request.
        cardRead(data);
      }

      @Override
      public void onCardEvent(CardEvent event, String message) {
        report(event);
      }
    });
  }

  @Override
  protected void stopCardSession(Runnable then) {
    if (reader != null) {
      reader.stopWaitingForSwipe();
    }
    // then runs at once without waiting for the reader, even when no reader is set, so cancel's
    // TRANSACTION_CANCELLED answer follows immediately.
    then.run();
  }
}

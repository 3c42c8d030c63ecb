/*
 * Runs Bluetooth EMV readers through one shared reply handler, cardSession. It dispatches on each
 * reply's type to move a session on: swipe data goes to the host; an application list goes to the
 * cardholder; the amount-DOL reply is kept while transaction data is sent; the online-DOL reply
 * becomes chip card data for the host; the complete reply becomes the final answer. Per-session
 * state (offered applications, chip data, host answer) is reset by readCard and read by later
 * steps. connect must run before setup or readCard, because these use the reader it sets.
 */
package device.terminal;

import android.content.Context;

import com.norsalio.sdk.transaction.enums.CardDataSource;
import com.norvivan.payments.library.domain.CardData;
import com.norvivan.payments.library.domain.TerminalConfiguration;
import com.norvivan.payments.library.domain.TransactionConfiguration;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import api.ReaderProvider;
import callbacks.ReaderListener;
import callbacks.ResponseCallback;
import config.DeviceInfo;
import constants.ReaderModel;
import device.connection.Moby3000DeviceManager;
import device.connection.Moby8500DeviceManager;
import gatewaymessages.GatewayResponse;
import models.Aid;
import terminal.TerminalControllerListener;
import terminalmessages.TerminalRequest;
import terminaltypes.TerminalEventType;
import terminaltypes.TerminalRequestType;
import terminaltypes.TerminalResponseCode;
import types.CommandCode;
import types.ConnectionError;
import types.DataKey;
import types.ResponseType;
import types.TerminalType;
import util.DataConverter;
import util.HexUtils;
import util.StringUtils;
import vellerel.CommunicationAdapter;
import vellerel.CommunicationManager;
import x5.CardEvent;
import x5.ChannelType;
import x5.ResponseStatus;

/**
 * Controller of the Bluetooth EMV readers (Moby 3000, Moby 8500): it opens the link to the chosen
 * device, sets the reader up with the DOL lists and AIDs, and runs each card session with the
 * reader's EMV commands: start, application choice, transaction data (online request) and
 * complete (the chip's final answer).
 */
public class VellerelTerminalController extends ReaderTerminalController {

  /** Read from the card when the chip application is chosen. */
  static final List<DataKey> AMOUNT_DOL = Arrays.asList(DataKey.ApplicationIdentifier, DataKey.PAN,
      DataKey.PANSequenceNumber, DataKey.CardExpDate, DataKey.CardHolderName, DataKey.Track2EquivalentData);
  /** The online request: what the host checks. */
  static final List<DataKey> ONLINE_DOL = Arrays.asList(DataKey.AmountAuthorized, DataKey.ApplicationCryptogram,
      DataKey.CryptogramInformationData, DataKey.ApplicationTransactionCounter, DataKey.UnpredictableNumber,
      DataKey.TerminalVerificationResults, DataKey.CVMResults);
  /** The chip's final answer. */
  static final List<DataKey> RESPONSE_DOL = Arrays.asList(DataKey.CryptogramInformationData,
      DataKey.ApplicationCryptogram, DataKey.AuthorizationResponseCode);

  /** Cryptogram information of a transaction certificate: the card approved. */
  private static final String CRYPTOGRAM_APPROVED = "40";

  /**
   * Set by connect and cleared by disconnect. setup, readCard, selectApplication, completeChip and
   * cardSession use it without a null check.
   */
  private ReaderProvider reader;
  /**
   * The applications from the LIST_OF_AIDS reply. The cardholder's chosen index points into this
   * list.
   */
  private volatile List<Aid> offeredApplications;
  /**
   * The amount-DOL reply, kept until the online-DOL reply arrives so both can be merged into one
   * chip card.
   */
  private volatile EnumMap<DataKey, Object> chipData;
  /**
   * The host's answer, kept until the complete reply, so finalAnswer can weigh the card's verdict
   * against it.
   */
  private volatile GatewayResponse hostResponse;

  public VellerelTerminalController(Context context, TerminalConfiguration terminalConfiguration,
      TransactionConfiguration transactionConfiguration, TerminalControllerListener listener) {
    super(context, terminalConfiguration, transactionConfiguration, listener);
  }

  /**
   * Only INGENICO_MOBY_8500 gives MOBY8500. The Moby 3000 types and any other type give MOBY3000.
   */
  private ReaderModel model() {
    return terminalConfiguration.getTerminalType() == TerminalType.INGENICO_MOBY_8500
        ? ReaderModel.MOBY8500 : ReaderModel.MOBY3000;
  }

  private ReaderProvider manager(CommunicationManager communicationManager) {
    return model() == ReaderModel.MOBY8500
        ? Moby8500DeviceManager.getInstance(communicationManager)
        : Moby3000DeviceManager.getInstance(communicationManager);
  }

  @Override
  public void connect() {
    CommunicationManager communicationManager = new CommunicationManager();
    communicationManager.setAdapter(new CommunicationAdapter(context));
    // The device is described by model, Bluetooth channel, model name as its name, and the
    // configuration's host.
    communicationManager.setDeviceInfo(
        new DeviceInfo(model(), ChannelType.Bluetooth, model().name(), terminalConfiguration.getHost()));
    // A manager left from an earlier connection is let go, so this one talks over the new link.
    manager(communicationManager).release();
    reader = manager(communicationManager);
    reader.initialize(context, new ReaderListener() {
      @Override
      public void onConnected() {
        // The firmware version is read before onConnected, so the listener sees it in the terminal
        // info. If the read fails, a DEVICE_ERROR is sent instead of onConnected.
        reader.readFirmwareVersion(new Answer() {
          @Override
          void onSuccess(EnumMap<DataKey, Object> response) {
            listener.onConnected(terminalInfo(model().name(), (String) response.get(DataKey.FirmwareVersion)));
          }

          @Override
          void onFailure(String message) {
            listener.onError(ConnectionError.DEVICE_ERROR, message);
          }
        });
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
  }

  @Override
  public void disconnect() {
    // The card session ends with the link; its last replies are not reported.
    cancelled = true;
    if (reader != null) {
      reader.release();
      reader = null;
    }
    // The listener is told even when no reader was set.
    listener.onDisconnected();
  }

  @Override
  protected void setup(final TerminalRequest setupRequest) {
    // A configuration sent with the setup request takes priority over the one given to the
    // constructor.
    final TerminalConfiguration configuration = setupRequest.getTerminalConfiguration() != null
        ? setupRequest.getTerminalConfiguration() : terminalConfiguration;
    // One failure handler for the whole chain. A failed step reports DEVICE_ERROR and stops the
    // chain, so no SETUP response is sent.
    final Answer failed = new Answer() {
      @Override
      void onFailure(String message) {
        listener.onError(ConnectionError.DEVICE_ERROR, message);
      }
    };
    // The steps run strictly in order: amount DOL, then online DOL, then response DOL, then the
    // AID list. Each starts only after the previous reply succeeded.
    reader.configureAmountDolData(AMOUNT_DOL, failed.then(new Runnable() {
      @Override
      public void run() {
        reader.configureOnlineDolData(ONLINE_DOL, failed.then(new Runnable() {
          @Override
          public void run() {
            reader.configureResponseDolData(RESPONSE_DOL, failed.then(new Runnable() {
              @Override
              public void run() {
                List<Aid> aids = configuration.getContactAids();
                // A LinkedHashSet keeps the list order and drops duplicate entries. A null list
                // submits an empty set.
                reader.submitAidsList(new LinkedHashSet<>(aids != null ? aids : java.util.Collections.<Aid>emptyList()),
                    failed.then(new Runnable() {
                      @Override
                      public void run() {
                        // The SETUP answer comes only after all four steps succeeded.
                        respond(TerminalRequestType.SETUP, TerminalResponseCode.APPROVED_OFFLINE, null);
                      }
                    }));
              }
            }));
          }
        }));
      }
    }));
  }

  @Override
  protected void readCard(TerminalRequest terminalRequest) {
    // Clears what a previous session left, so its applications, chip data or host answer cannot
    // leak into this one.
    offeredApplications = null;
    chipData = null;
    hostResponse = null;
    EnumMap<DataKey, Object> parameters = new EnumMap<>(DataKey.class);
    parameters.put(DataKey.Command, CommandCode.EMVStartTransaction);
    // Twelve zero-padded digits, e.g. a total of 1250 becomes "000000001250". A null total sends
    // all zeros.
    parameters.put(DataKey.AmountAuthorized,
        String.format(Locale.US, "%012d", terminalRequest.getTotal() != null ? terminalRequest.getTotal() : 0L));
    // "20" for a refund, "00" for every other request type.
    parameters.put(DataKey.TransactionType,
        terminalRequest.getRequestType() == TerminalRequestType.TENDER_REFUND ? "20" : "00");
    // The configured currency's numeric code, or 840 when no configuration or code is set. It is
    // padded to four digits, e.g. "0840".
    int currency = transactionConfiguration != null && transactionConfiguration.getCurrencyCode() != null
        ? transactionConfiguration.getCurrencyCode().getNumericCode() : 840;
    parameters.put(DataKey.TransactionCurrencyCode, String.format(Locale.US, "%04d", currency));
    // Today's date as yyMMdd from the device clock.
    parameters.put(DataKey.TransactionDate, new SimpleDateFormat("yyMMdd", Locale.US).format(new Date()));
    // Replies to this and every later session command go to cardSession.
    reader.sendEmvCommand(parameters, cardSession);
  }

  @Override
  protected void selectApplication(int index) {
    List<Aid> offered = offeredApplications;
    // Without an offered list, or with an index outside it, no command is sent and an error is
    // reported.
    if (offered == null || index < 0 || index >= offered.size()) {
      listener.onError(ConnectionError.DEVICE_ERROR, "No such card application.");
      return;
    }
    EnumMap<DataKey, Object> parameters = new EnumMap<>(DataKey.class);
    parameters.put(DataKey.Command, CommandCode.EMVFinalApplicationSelection);
    parameters.put(DataKey.ApplicationIdentifier, offered.get(index).getHexValue());
    reader.sendEmvCommand(parameters, cardSession);
  }

  /** Hands the host's answer to the chip: whether the host was reached, its code and approval. */
  @Override
  protected void completeChip(GatewayResponse response) {
    hostResponse = response;
    // The host counts as reached only with a non-null answer that has no error. Approval counts
    // only when the host was reached.
    boolean reached = response != null && !response.hasError();
    boolean approved = reached && response.isApproved();
    EnumMap<DataKey, Object> parameters = new EnumMap<>(DataKey.class);
    parameters.put(DataKey.Command, CommandCode.EMVCompleteTransaction);
    parameters.put(DataKey.ResultofOnlineProcess, reached ? "01" : "00");
    // The two-character code goes as ASCII bytes, e.g. "00" becomes 0x30 0x30, passed through
    // HexUtils.toHex.
    parameters.put(DataKey.AuthorizationResponseCode, ascii(approved ? "00" : "05"));
    if (approved && response.getHostAuthCode() != null) {
      // Padded with spaces and cut to six characters, e.g. "A1B2" becomes "A1B2  " and "1234567"
      // becomes "123456".
      String code = (response.getHostAuthCode() + "      ").substring(0, 6);
      parameters.put(DataKey.AuthorizationCode, ascii(code));
    }
    reader.sendEmvCommand(parameters, cardSession);
  }

  @Override
  protected void stopCardSession(final Runnable then) {
    // With no reader there is nothing to stop, so the cancel answer follows at once.
    if (reader == null) {
      then.run();
      return;
    }
    reader.cancelOperation();
    // then runs whether the stop succeeds or fails, so cancel still ends with
    // TRANSACTION_CANCELLED once the reader replies.
    reader.stopTransaction(new Answer() {
      @Override
      void onSuccess(EnumMap<DataKey, Object> response) {
        then.run();
      }

      @Override
      void onFailure(String message) {
        then.run();
      }
    });
  }

  @Override
  protected void endCardSession() {
    if (reader != null) {
      // Replies are ignored here, but card events from the stop are still shown through Answer.
      reader.stopTransaction(new Answer());
    }
  }

  /** Replies of one card session, in the order the reader gives them. */
  private final ResponseCallback cardSession = new Answer() {
    @Override
    void onSuccess(EnumMap<DataKey, Object> response) {
      // Replies after cancel or disconnect are dropped, so a stopped session takes no further
      // step.
      if (cancelled) {
        return;
      }
      ResponseType type = (ResponseType) response.get(DataKey.ResponseType);
      CommandCode command = (CommandCode) response.get(DataKey.Command);
      if (type == ResponseType.MAGNETIC_CARD_DATA) {
        // A swiped card goes to the host, and its session ends there.
        cardRead(swipedCard(response));
      } else if (type == ResponseType.LIST_OF_AIDS) {
        @SuppressWarnings("unchecked")
        List<Aid> offered = (List<Aid>) response.get(DataKey.ListOfApplicationIdentifiers);
        offeredApplications = offered;
        // The names go to the cardholder in the reader's order, so the index answered back matches
        // offeredApplications.
        String[] names = new String[offered.size()];
        for (int i = 0; i < names.length; i++) {
          names[i] = offered.get(i).getName();
        }
        terminalmessages.TerminalHostEvent event = new terminalmessages.TerminalHostEvent(TerminalEventType.EMV_APPLICATION_SELECTION);
        event.setSupportedApplications(names);
        listener.onHostRequest(event);
      } else if (type == ResponseType.CONTACT_AMOUNT_DOL) {
        chipData = response;
        EnumMap<DataKey, Object> parameters = new EnumMap<>(DataKey.class);
        parameters.put(DataKey.Command, CommandCode.EMVTransactionData);
        // Same twelve-digit amount as at start, taken from the current request. The reply comes
        // back to this same handler.
        parameters.put(DataKey.AmountAuthorized, String.format(Locale.US, "%012d",
            request != null && request.getTotal() != null ? request.getTotal() : 0L));
        reader.sendEmvCommand(parameters, this);
      } else if (type == ResponseType.CONTACT_ONLINE_DOL) {
        // The card source is Insert, so the session stays open after the host request until
        // completeChip sends the host's answer.
        cardRead(chipCard(chipData, response));
      } else if (type == ResponseType.CONTACT_RESPONSE_DOL && command == CommandCode.EMVCompleteTransaction) {
        // The card approved when its cryptogram information is "40". For example, "40" with an
        // approving host gives APPROVED_ONLINE; another value with an approving host gives
        // REVERSAL_REQUIRED.
        finish(finalAnswer(CRYPTOGRAM_APPROVED.equals(response.get(DataKey.CryptogramInformationData)), hostResponse));
      } else {
        // Any other reply is reported as an error, and the session is not finished.
        onFailure("The reader sent an unexpected reply.");
      }
    }

    @Override
    void onFailure(String message) {
      // Errors after cancel or disconnect are not reported.
      if (!cancelled) {
        listener.onError(ConnectionError.DEVICE_ERROR, message);
      }
    }
  };

  private static CardData swipedCard(EnumMap<DataKey, Object> response) {
    CardData data = card(CardDataSource.Swipe, (String) response.get(DataKey.PAN),
        (String) response.get(DataKey.CardExpDate), (String) response.get(DataKey.CardHolderName));
    // Track data arrives as hex and is turned into text. A missing track stays null.
    data.setTrack1(text(response.get(DataKey.Track1Data)));
    data.setTrack2(text(response.get(DataKey.Track2Data)));
    data.setKsn(StringUtils.sanitize((String) response.get(DataKey.KSN)));
    return data;
  }

  private static CardData chipCard(EnumMap<DataKey, Object> application, EnumMap<DataKey, Object> online) {
    // Card details come from the amount-DOL reply when it was kept, else from the online reply.
    // CVM results always come from the online reply.
    EnumMap<DataKey, Object> card = application != null ? application : online;
    String pan = (String) card.get(DataKey.PAN);
    // Every 'F' is removed from the PAN, e.g. "4111111111111111F" becomes "4111111111111111".
    CardData data = card(CardDataSource.Insert, pan != null ? pan.replace("F", "") : null,
        (String) card.get(DataKey.CardExpDate), (String) card.get(DataKey.CardHolderName));
    Object track2 = card.get(DataKey.Track2EquivalentData);
    if (track2 != null) {
      // 'D' becomes '=' and every 'F' is dropped, e.g. "4111111111111111D2612201F" becomes
      // "4111111111111111=2612201".
      data.setTrack2(track2.toString().replace('D', '=').replace("F", ""));
    }
    data.setCvmResult((String) online.get(DataKey.CVMResults));
    return data;
  }

  private static String text(Object hex) {
    return hex != null ? DataConverter.hexToAscii(hex.toString()) : null;
  }

  private static String ascii(String text) {
    return HexUtils.toHex(text.getBytes(StandardCharsets.US_ASCII));
  }

  /** A reply split into success and failure; a card event is shown as a status. */
  private class Answer implements ResponseCallback {

    /**
     * Both hooks do nothing by default, so an Answer overrides only what it needs, and a plain
     * Answer ignores the reply.
     */
    void onSuccess(EnumMap<DataKey, Object> response) {}

    void onFailure(String message) {}

    /** Runs next after a successful reply, else reports the failure. */
    ResponseCallback then(final Runnable next) {
      // Failures of a chained step go to the Answer that then was called on, such as setup's
      // shared failed handler.
      final Answer outer = this;
      return new Answer() {
        @Override
        void onSuccess(EnumMap<DataKey, Object> response) {
          next.run();
        }

        @Override
        void onFailure(String message) {
          outer.onFailure(message);
        }
      };
    }

    @Override
    public final void onResponse(EnumMap<DataKey, Object> response) {
      // Only a Success code counts as success. Any other or missing code is a failure naming the
      // reader's error code.
      if (response.get(DataKey.ResponseCode) == ResponseStatus.Success) {
        onSuccess(response);
      } else {
        onFailure("Card reader error: " + response.get(DataKey.ErrorCode));
      }
    }

    @Override
    public void onCardEvent(CardEvent event, String message) {
      // Events with no status in statusOf are not shown.
      report(event);
    }
  }
}

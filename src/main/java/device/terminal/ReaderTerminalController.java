package device.terminal;

import android.content.Context;

import com.norsalio.sdk.transaction.enums.CardDataSource;
import com.norvivan.payments.library.domain.CardData;
import com.norvivan.payments.library.domain.TerminalConfiguration;
import com.norvivan.payments.library.domain.TerminalInfo;
import com.norvivan.payments.library.domain.TransactionConfiguration;

import gatewaymessages.GatewayResponse;
import terminal.TerminalController;
import terminal.TerminalControllerListener;
import terminalmessages.TerminalHostEvent;
import terminalmessages.TerminalInteractionRequest;
import terminalmessages.TerminalRequest;
import terminalmessages.TerminalResponse;
import terminaltypes.TerminalEventType;
import terminaltypes.TerminalRequestType;
import terminaltypes.TerminalResponseCode;
import terminaltypes.TerminalStatus;
import x5.CardEvent;

/**
 * What every card-reader controller does the same way: a card session per sale or refund, the
 * host request once the card is read (after the cardholder's go-ahead when the configuration asks
 * for it), the cardholder's answers, the chip's final answer and cancel. Subclasses drive their
 * reader.
 */
public abstract class ReaderTerminalController implements TerminalController {

  protected final Context context;
  protected final TerminalConfiguration terminalConfiguration;
  protected final TransactionConfiguration transactionConfiguration;
  protected final TerminalControllerListener listener;

  /** The running card session's request, null between sessions. */
  protected volatile TerminalRequest request;
  protected volatile CardData cardData;
  protected volatile boolean cancelled;

  protected ReaderTerminalController(Context context, TerminalConfiguration terminalConfiguration,
      TransactionConfiguration transactionConfiguration, TerminalControllerListener listener) {
    this.context = context;
    this.terminalConfiguration = terminalConfiguration;
    this.transactionConfiguration = transactionConfiguration;
    this.listener = listener;
  }

  /** Reads a card for the request; the card's data goes to {@link #cardRead(CardData)}. */
  protected abstract void readCard(TerminalRequest request);

  /** Stops the card session at once (cancel), then runs {@code then}. */
  protected abstract void stopCardSession(Runnable then);

  /** Ends the card session after a swiped card went to the host. */
  protected void endCardSession() {}

  /** Loads what the reader needs for chip cards; answers with a SETUP response. */
  protected void setup(TerminalRequest setupRequest) {
    respond(TerminalRequestType.SETUP, TerminalResponseCode.APPROVED_OFFLINE, null);
  }

  /** The cardholder chose the application at this index of the offered list. */
  protected void selectApplication(int index) {}

  /** The host answered a chip card's online request; the chip gives the final answer. */
  protected void completeChip(GatewayResponse hostResponse) {}

  @Override
  public void sendRequest(TerminalRequest terminalRequest) {
    if (terminalRequest.getRequestType() == TerminalRequestType.SETUP) {
      setup(terminalRequest);
      return;
    }
    request = terminalRequest;
    cardData = null;
    cancelled = false;
    readCard(terminalRequest);
  }

  @Override
  public void sendInteractionResponse(TerminalInteractionRequest response) {
    if (response.getEventType() == null) {
      return;
    }
    switch (response.getEventType()) {
      case REQUEST_PROCEED_HOST_PROCESSING:
        if (Boolean.FALSE.equals(response.getContinueHostProcessing())) {
          cancel();
        } else {
          proceedToHost();
        }
        break;
      case FINAL_AMOUNT_CONFIRMATION:
        if (Boolean.FALSE.equals(response.getFinalAmountConfirmed())) {
          cancel();
        }
        break;
      case EMV_APPLICATION_SELECTION:
        selectApplication(response.getSelectedAidIndex());
        break;
      case HOST_PROCESSING:
        completeChip(response.getGatewayResponse());
        break;
      default:
        break;
    }
  }

  @Override
  public void cancel() {
    cancelled = true;
    stopCardSession(new Runnable() {
      @Override
      public void run() {
        finish(TerminalResponseCode.TRANSACTION_CANCELLED);
      }
    });
  }

  /** The card is read: ask the cardholder to go ahead, or go to the host straight away. */
  protected void cardRead(CardData data) {
    if (cancelled) {
      return;
    }
    cardData = data;
    if (transactionConfiguration != null && transactionConfiguration.isUserConfirmationForHostProcessingEnabled()) {
      hostEvent(TerminalEventType.REQUEST_PROCEED_HOST_PROCESSING);
    } else {
      proceedToHost();
    }
  }

  private void proceedToHost() {
    CardData data = cardData;
    hostEvent(TerminalEventType.HOST_PROCESSING);
    if (data != null && data.getCardDataSource() != CardDataSource.Insert) {
      // The host's answer to a swiped card is not handed back, so the session ends here.
      request = null;
      endCardSession();
    }
  }

  protected void hostEvent(TerminalEventType type) {
    TerminalHostEvent event = new TerminalHostEvent(type);
    event.setCardData(cardData);
    listener.onHostRequest(event);
  }

  /** Ends the card session with its final answer. */
  protected void finish(TerminalResponseCode code) {
    TerminalRequest current = request;
    request = null;
    respond(current != null ? current.getRequestType() : TerminalRequestType.TENDER_GOODS, code, cardData);
  }

  protected void respond(TerminalRequestType type, TerminalResponseCode code, CardData data) {
    TerminalResponse response = new TerminalResponse(type);
    response.setResponseCode(code);
    response.setCardData(data);
    listener.onTerminalResponseReceived(response);
  }

  protected void report(CardEvent event) {
    TerminalStatus status = statusOf(event);
    if (status != null) {
      listener.onTerminalStatusUpdate(status);
    }
  }

  protected TerminalInfo terminalInfo(String model, String firmwareVersion) {
    TerminalInfo info = new TerminalInfo();
    info.setModel(model);
    info.setFirmwareVersion(firmwareVersion);
    info.setTerminalType(terminalConfiguration != null ? terminalConfiguration.getTerminalType() : null);
    return info;
  }

  /**
   * The chip's final answer: approved when the card approved; when the card declined although
   * the host approved, the host's approval must be reversed; a host that could not be reached
   * makes it an offline decline.
   */
  public static TerminalResponseCode finalAnswer(boolean cardApproved, GatewayResponse hostResponse) {
    if (hostResponse == null || hostResponse.hasError()) {
      return cardApproved ? TerminalResponseCode.APPROVED_OFFLINE : TerminalResponseCode.DECLINED_OFFLINE;
    }
    if (cardApproved) {
      return TerminalResponseCode.APPROVED_ONLINE;
    }
    return hostResponse.isApproved() ? TerminalResponseCode.REVERSAL_REQUIRED : TerminalResponseCode.DECLINED_ONLINE;
  }

  /** Card data of a swipe or a chip read; expiry comes as YYMM and is kept as MMYY. */
  protected static CardData card(CardDataSource source, String pan, String expiryYymm, String name) {
    CardData data = new CardData();
    data.setCardDataSource(source);
    data.setPan(pan);
    data.setCardholderName(name);
    if (expiryYymm != null && expiryYymm.length() >= 4) {
      data.setExpirationDate(expiryYymm.substring(2, 4) + expiryYymm.substring(0, 2));
    }
    return data;
  }

  /** What the app shows for a reader's card event; null for events it does not show. */
  public static TerminalStatus statusOf(CardEvent event) {
    if (event == null) {
      return null;
    }
    switch (event) {
      case WaitChipCard:
      case WaitSwipeCard:
      case WaitChipAndSwipe:
      case WaitTapCard:
      case WaitChipAndTap:
      case WaitSwipeAndTap:
      case WaitChipSwipeAndTap:
      case WaitingforCardSwipe:
        return TerminalStatus.WAITING_FOR_CARD;
      case CardInserted:
      case SwipeDetected:
        return TerminalStatus.CARD_DETECTED;
      case FirstPinEntryPrompt:
        return TerminalStatus.ENTER_PIN;
      case RetrytPinEntryPrompt:
        return TerminalStatus.RETRY_PIN;
      case LasttPinEntryPrompt:
        return TerminalStatus.LAST_PIN_ATTEMPT;
      case PinEntrySuccessful:
        return TerminalStatus.PIN_ACCEPTED;
      case PleaseRemoveCard:
      case CardReadOkRemoveCard:
      case CompleteRemoveCard:
        return TerminalStatus.REMOVE_CARD;
      case ProcessingDoNotRemoveCard:
        return TerminalStatus.DO_NOT_REMOVE_CARD;
      case ContactlessCardStillInField:
        return TerminalStatus.CONTACTLESS_CARD_STILL_IN_FIELD;
      case ContactlessInterfaceFailedTryContact:
        return TerminalStatus.CONTACTLESS_INTERFACE_FAILED_TRY_CONTACT;
      case MultipleContactlessCardsDetected:
        return TerminalStatus.MULTIPLE_CARDS_DETECTED;
      case PleaseSeePhone:
      case WaitPleaseSeePhone:
        return TerminalStatus.SEE_PHONE;
      case ICCErrorSwipeCard:
      case WaitFallbackSwipe:
        return TerminalStatus.TECHNICAL_FALLBACK_INITIATED;
      case SwipeErrorReswipeMagStripe:
      case WaitSwipeError:
        return TerminalStatus.BAD_READ_DETECTED;
      case CardError:
      case ErrorReadingContactlessCard:
        return TerminalStatus.CARD_READ_ERROR;
      case CardRemoved:
        return TerminalStatus.CARD_REMOVED_AFTER_TRANSACTION_COMPLETE;
      case InsertOrSwipeCard:
        return TerminalStatus.INSERT_SWIPE_OR_TRY_ANOTHER_CARD;
      case DeviceBusy:
        return TerminalStatus.CONFIGURING;
      default:
        return null;
    }
  }
}

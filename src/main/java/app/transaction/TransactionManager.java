/*
 * Coordinates one payment session at a time between a card terminal, a payment gateway and a local
 * SAF store, and reports results to the app through listener objects. startTransaction picks a
 * path by transaction type: it either sends a tender request to the terminal or builds a gateway
 * request at once. Terminal events arrive in the inner TerminalListener and gateway replies in
 * GatewayListener, and both lead into dispatch methods that build a TransactionResponse for the
 * current TransactionListener. Session state sits in fields that worker tasks started by runAsync
 * also read and write, and resetFields clears it just before a final result is delivered.
 * initialize or initializeWithSaf must run before connect or startTransaction, and terminal-based
 * sales need a completed connect.
 */
package app.transaction;

import android.content.Context;
import android.text.TextUtils;

import com.norsalio.sdk.transaction.enums.CardBrand;
import com.norsalio.sdk.transaction.enums.CardDataSource;
import com.norsalio.sdk.transaction.enums.TenderType;
import com.norsalio.sdk.transaction.models.PaymentGatewayConfiguration;
import com.norsalio.sdk.transaction.models.Receipt;
import com.norvivan.payments.library.domain.Address;
import com.norvivan.payments.library.domain.CardData;
import com.norvivan.payments.library.domain.CardholderInteractionRequest;
import com.norvivan.payments.library.domain.CardholderInteractionResult;
import com.norvivan.payments.library.domain.CommercialCardData;
import com.norvivan.payments.library.domain.Customer;
import com.norvivan.payments.library.domain.TerminalCapabilities;
import com.norvivan.payments.library.domain.TerminalConfiguration;
import com.norvivan.payments.library.domain.TerminalInfo;
import com.norvivan.payments.library.domain.TransactionConfiguration;
import com.norvivan.payments.library.domain.TransactionRequest;
import com.norvivan.payments.library.domain.TransactionResponse;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import callbacks.TransactionCallbacks;
import terminal.TerminalConnectionCallbacks;
import errors.ErrorMessage;
import errors.TransactionException;
import gateway.GatewayCallback;
import gateway.GatewayController;
import gateway.GatewayControllerFactory;
import gatewaymessages.GatewayResponse;
import tsys.transaction.TransactionRequest2;
import gatewaytypes.GatewayAction;
import gatewaytypes.GatewayType;
import logging.Logger;
import receipts.CardDataUtils;
import receipts.ReceiptBuilder;
import app.callback.ResponseCallback;
import options.GatewayOptions;
import saf.SafGatewayFactory;
import saf.SafManager;
import app.entities.SafTransaction;
import terminal.TerminalAidLoader;
import terminal.TerminalController;
import terminal.TerminalControllerFactory;
import terminal.TerminalControllerListener;
import terminal.TerminalSetupCallback;
import terminalmessages.TerminalHostEvent;
import terminalmessages.TerminalInteractionRequest;
import terminalmessages.TerminalRequest;
import terminalmessages.TerminalResponse;
import terminaltypes.TerminalEventType;
import terminaltypes.TerminalRequestType;
import terminaltypes.TerminalResponseCode;
import terminaltypes.TerminalStatus;
import types.CardholderInteractionResultType;
import types.CommercialCardType;
import types.CommercialField;
import types.ConnectionError;
import types.ConnectionType;
import types.PaymentMethod;
import types.SafErrorType;
import types.TerminalType;
import types.TransactionResult;
import types.TransactionStatus2;
import types.TransactionType;

/**
 * Process-wide coordinator that drives one transaction session at a time. It links the terminal
 * controller, the gateway controller and the SAF manager, keeps the session's state in fields, and
 * clears that state with resetFields when a result is delivered.
 */
public class TransactionManager {
  /**
   * Read without a lock on the fast path of getInstance; volatile makes a fully constructed
   * instance visible to other threads once it is assigned.
   */
  private static volatile TransactionManager instance;
  /**
   * Becomes true only at the end of a successful initialize. startTransaction refuses to run until
   * then, and connect reports through checkInitialized but still goes on.
   */
  private static boolean initialized = false;

  private SafManager safManager;
  private TerminalController terminalController;
  private GatewayController gatewayController;
  private TerminalConfiguration terminalConfiguration;
  private PaymentGatewayConfiguration gatewayConfiguration;
  private TransactionConfiguration transactionConfiguration;
  private TransactionRequest transactionRequest;
  private Context context;
  private CardData cardData;
  private TerminalInfo terminalInfo;
  private TransactionRequest2 adjustmentRequest;
  private TransactionRequest2 initialGatewayRequest;
  private GatewayResponse gatewayResponse;
  private TransactionResponse transactionResponse;
  /**
   * Stored transactions waiting to be forwarded. processPendingSafTransactions takes them from the
   * head one at a time, and resetFields clears the queue.
   */
  private ArrayDeque<SafTransaction> pendingSafQueue;
  /**
   * The stored transaction whose gateway reply is pending. setResponseResult2 reads its local id
   * to tag the response and to delete the stored record.
   */
  private SafTransaction currentSafTransaction;
  private CardholderInteractionResult.HostProcessingAdditionalData hostProcessingData;
  /**
   * Responses collected during SAF forwarding. They are handed over in one call when the queue
   * runs empty.
   */
  private List<TransactionResponse> safResponses;
  private ConnectRequest connectionRequest;
  private TransactionListener transactionListener;
  private PendingTerminalListener pendingTerminalListener;
  /**
   * Non-null while a SAF call is active. dispatchGatewayResponse2, dispatchAuthResponse and
   * handleTokenizeResponse then send their result to setResponseResult2 rather than to the
   * transaction listener.
   */
  private SafResponseMarshaller safCallbackMarshaller;
  /**
   * Last gateway action this session sent. It is read only by isVoidOfAuthorization, so whether a
   * VOID reply counts as a reversal depends on who set it.
   */
  private GatewayAction lastGatewayAction;
  private TerminalControllerFactory[] terminalFactories = new TerminalControllerFactory[0];
  private MarshallerFactory callbackMarshaller = MarshallerFactory.getInstance();
  /**
   * Host messages per transaction type, filled by recordResponseMaps. resetFields assigns a new
   * map rather than clearing this one, while handleReversalResponse and handleAdjustmentResponse
   * clear it in place.
   */
  private Map<TransactionType, String> responseMap = new HashMap<>();
  private Map<TransactionType, String> responseCodeMap = new HashMap<>();
  /**
   * Starts true. Some gateway paths set it to false just before sending, and resetFields sets it
   * back to true.
   */
  private AtomicBoolean responseInProgress = new AtomicBoolean(true);
  private AtomicBoolean safFlag = new AtomicBoolean(false);
  /**
   * True from the worker task in connect until the connect completes or fails. While it is set,
   * disconnects and errors go to the connection callback rather than the transaction listener.
   */
  private AtomicBoolean connectPending = new AtomicBoolean(false);
  /**
   * Set by onConnected and cleared by onDisconnected. sendTerminalRequest and performTokenizeCard
   * refuse to send while it is false.
   */
  private boolean terminalConnected;
  /**
   * Set only by configureSafManager. Together with networkUnavailable it sends swiped and token
   * requests to storeTransactionOffline rather than to the gateway.
   */
  private boolean safEnabled;
  /**
   * Per-session flag from the request or the cardholder answer, cleared by resetFields.
   */
  private boolean networkUnavailable;
  /**
   * Amount sent in most gateway requests. startTransaction takes it from the request total, with
   * null counted as 0, and a final amount answered by the cardholder replaces it.
   */
  private long transactionAmount;

  private TransactionManager() {
  }

  /**
   * Double-checked locking: the second null check inside the lock stops two threads that both saw
   * null from each creating a manager.
   */
  public static TransactionManager getInstance() {
    if (instance == null) {
      synchronized (TransactionManager.class) {
        if (instance == null) {
          instance = new TransactionManager();
        }
      }
    }
    return instance;
  }

  private class GatewayListener implements GatewayCallback {
    /**
     * Every gateway reply, whatever the action, goes through dispatchGatewayResponse on the thread
     * the gateway controller calls back on.
     */
    @Override public void onGatewayResponse(GatewayResponse response) {
      dispatchGatewayResponse(response);
    }
  }

  private class TerminalListener implements TerminalControllerListener {

    /**
     * During a pending connect the drop is reported as a connect failure. Otherwise it is reported
     * as a transaction error, unless disconnect has nulled the listener first. Session fields are
     * not reset here.
     */
    @Override public void onDisconnected() {
      terminalConnected = false;
      if (connectPending.get()) {
        reportConnectionFailure();
        connectionRequest = null;
        connectPending.set(false);
      } else if (transactionListener != null) {
        transactionListener.onError(new ErrorMessage() {
          @Override
          public String getMessage() {
            return "The terminal is disconnected.";
          }
        });
      }
    }

    @Override public void onTerminalInfo(TerminalInfo terminalInfo) {
      Logger.debug("onTerminalInfo() called with: terminalInfo=[%s]", terminalInfo);
      // Keeps the latest info so completeConnect and performHostProcessing can use it.
      TransactionManager.this.terminalInfo = terminalInfo;
      handleTerminalInfo(TransactionManager.this.terminalInfo);
    }

    @Override public void onConnected(TerminalInfo terminalInfo) {
      Logger.debug("onConnected()");
      TransactionManager.this.terminalInfo = terminalInfo;
      terminalConnected = true;
      // Terminal types that need setup get their AIDs and TAC map loaded first. The connect then
      // completes only when the SETUP response arrives in onTerminalResponseReceived.
      // gatewayConfiguration must be set, which initialize does.
      if (terminalConfiguration != null && terminalConfiguration.getTerminalType().requiresSetup) {
        startTerminalSetup(terminalConfiguration.getTerminalType(), gatewayConfiguration.getGatewayType());
      } else {
        completeConnect(TransactionManager.this.terminalInfo);
      }
    }

    @Override public void onError(final ConnectionError connError, final String errorMessage) {
      // This is handled like onDisconnected. The difference is that a session error also resets
      // the session fields, and terminalConnected is left as it was.
      if (connectPending.get()) {
        reportConnectionFailure();
        connectPending.set(false);
        connectionRequest = null;
      } else if (transactionListener != null) {
        transactionListener.onError(new ErrorMessage() {
          @Override
          public String getMessage() {
            // The text is chosen when getMessage is called, from the captured error code and
            // message.
            if (connError.equals(ConnectionError.BT_READER_ALREADY_PAIRED)) {
              return "The bluetooth reader is currently paired to another device";
            }
            return errorMessage;
          }
        });
        resetFields();
      }
    }

    @Override public void onTerminalResponseReceived(final TerminalResponse response) {
      Logger.debug("onTerminalResponseReceived() with: response=[" + response + "]");
      // The response to the SETUP request sent by startTerminalSetup finishes the connect with the
      // info kept from onConnected. Every other response is a transaction result.
      if (response.getRequestType() == TerminalRequestType.SETUP) {
        completeConnect(terminalInfo);
      } else {
        handleTerminalResponse(response);
      }
    }

    @Override public void onTerminalStatusUpdate(TerminalStatus terminalStatus) {
      if (terminalStatus != null) {
        Logger.debug("onTerminalStatusUpdate() called with status=[" + terminalStatus.name() + "]");
      }
      // A null status, or one the switch does not list, is still passed on, as a null status
      // update.
      dispatchTransactionStatus(mapTerminalStatus(terminalStatus));
    }

    @Override public void onHostRequest(TerminalHostEvent terminalHostRequest) {
      // The event type must be non-null, since a switch on a null enum throws
      // NullPointerException. Event types not listed are ignored.
      switch (terminalHostRequest.getEventType()) {
        case HOST_PROCESSING:
          // The terminal has read the card and needs gateway authorization. The reply goes back to
          // the terminal through handleAuthSaleResponse.
          performHostProcessing(terminalHostRequest);
          break;
        case FINAL_AMOUNT_REQUEST:
          requestFinalAmountRequest();
          break;
        case EMV_APPLICATION_SELECTION:
          requestEmvApplicationSelection(terminalHostRequest);
          break;
        case FINAL_AMOUNT_CONFIRMATION:
          requestFinalAmountConfirmation(terminalHostRequest);
          break;
        case REQUEST_PROCEED_HOST_PROCESSING:
          requestConfirmHostProcessing(terminalHostRequest);
          break;
      }
    }

    /**
     * Most statuses map to a constant of the same name. BAD_READ_DETECTED becomes BAD_READ,
     * ICC_SWIPE_DETECTED becomes ICC_SWIPED and CARD_DETECTED becomes CARD_READ. Any status the
     * switch does not list gives null.
     */
    private TransactionStatus2 mapTerminalStatus(TerminalStatus terminalStatus) {
      if (terminalStatus == null) return null;
      TransactionStatus2 status2 = null;
      switch (terminalStatus) {
        case WAITING_FOR_CARD:
          status2 = TransactionStatus2.WAITING_FOR_CARD;
          break;
        case BAD_READ_DETECTED:
          status2 = TransactionStatus2.BAD_READ;
          break;
        case MULTIPLE_CARDS_DETECTED:
          status2 = TransactionStatus2.MULTIPLE_CARDS_DETECTED;
          break;
        case ICC_SWIPE_DETECTED:
          status2 = TransactionStatus2.ICC_SWIPED;
          break;
        case TECHNICAL_FALLBACK_INITIATED:
          status2 = TransactionStatus2.TECHNICAL_FALLBACK_INITIATED;
          break;
        case CARD_DETECTED:
          status2 = TransactionStatus2.CARD_READ;
          break;
        case CARD_READ_ERROR:
          status2 = TransactionStatus2.CARD_READ_ERROR;
          break;
        case CARD_REMOVED_AFTER_TRANSACTION_COMPLETE:
          status2 = TransactionStatus2.CARD_REMOVED_AFTER_TRANSACTION_COMPLETE;
          break;
        case CONTACTLESS_CARD_STILL_IN_FIELD:
          status2 = TransactionStatus2.CONTACTLESS_CARD_STILL_IN_FIELD;
          break;
        case CONTACTLESS_INTERFACE_FAILED_TRY_CONTACT:
          status2 = TransactionStatus2.CONTACTLESS_INTERFACE_FAILED_TRY_CONTACT;
          break;
        case DO_NOT_REMOVE_CARD:
          status2 = TransactionStatus2.DO_NOT_REMOVE_CARD;
          break;
        case ENTER_PIN:
          status2 = TransactionStatus2.ENTER_PIN;
          break;
        case LAST_PIN_ATTEMPT:
          status2 = TransactionStatus2.LAST_PIN_ATTEMPT;
          break;
        case PIN_ACCEPTED:
          status2 = TransactionStatus2.PIN_ACCEPTED;
          break;
        case RETRY_PIN:
          status2 = TransactionStatus2.RETRY_PIN;
          break;
        case REMOVE_CARD:
          status2 = TransactionStatus2.REMOVE_CARD;
          break;
        case CONFIGURING:
          status2 = TransactionStatus2.CONFIGURING;
          break;
        case INSERT_SWIPE_OR_TRY_ANOTHER_CARD:
          status2 = TransactionStatus2.INSERT_SWIPE_OR_TRY_ANOTHER_CARD;
          break;
        case SEE_PHONE:
          status2 = TransactionStatus2.SEE_PHONE;
          break;
      }
      return status2;
    }

    private void dispatchTransactionStatus(final TransactionStatus2 status) {
      Logger.debug("dispatchTransactionStatus() called with: status=[%s]", status);
      if (transactionListener != null) {
        transactionListener.onStatusUpdate(status);
      }
    }

    private void reportConnectionFailure() {
      // Only a connect still waiting for its callback is told; the callers null connectionRequest
      // afterwards so it is not told twice.
      if (connectionRequest != null) {
        connectionRequest.onError(new ErrorMessage() {
          @Override
          public String getMessage() {
            return "A connection could not be established with the terminal. Please try again.";
          }
        });
      }
    }

    private void handleTerminalInfo(TerminalInfo terminalInfo) {
      PendingTerminalListener pendingListener = pendingTerminalListener;
    }

    private void completeConnect(TerminalInfo terminalInfo) {
      // The flag is cleared before the callback, so a disconnect after a finished connect goes to
      // the transaction listener. Nulling connectionRequest makes the success callback fire once.
      connectPending.set(false);
      if (connectionRequest != null) {
        connectionRequest.onConnected(terminalInfo);
        connectionRequest = null;
      }
    }
  }

  // Loads the AIDs and TAC map for the terminal, then sends them to the terminal in a setup request.
  private void startTerminalSetup(final TerminalType terminalType, final GatewayType gatewayType) {
    // The loader runs on a worker thread. On success the AIDs and TAC map are written into the
    // shared terminalConfiguration before it goes out in the SETUP request, whose response
    // completes the connect.
    runAsync(new Runnable() {
      @Override public void run() {
        final TerminalAidLoader aidLoader = FactoryRegistry.AID_LOADER;
        aidLoader.load(context, terminalType, gatewayType, new TerminalSetupCallback() {
          @Override
          public void onSuccess() {
            terminalConfiguration.setContactAids(aidLoader.getContactAids());
            terminalConfiguration.setContactlessAids(aidLoader.getContactlessAids());
            terminalConfiguration.setTacMap(aidLoader.getTacMap());
            TerminalRequest setupRequest = new TerminalRequest(TerminalRequestType.SETUP);
            setupRequest.setTerminalConfiguration(terminalConfiguration);
            terminalController.sendRequest(setupRequest);
          }

          @Override
          public void onError(final String error) {
            Logger.warn("onError() called with error=[" + error + "]");
            // getAndSet clears the pending flag and reads it in one step, so only the first
            // failure during a connect reaches the connection callback. A failure outside a
            // connect ends the current session.
            if (connectPending.getAndSet(false)) {
              if (connectionRequest != null) {
                connectionRequest.onError(new ErrorMessage() {
                  @Override
                  public String getMessage() {
                    return error;
                  }
                });
                connectionRequest = null;
              }
            } else {
              resetFields();
              if (transactionListener != null) {
                transactionListener.onError(new ErrorMessage() {
                  @Override
                  public String getMessage() {
                    return error;
                  }
                });
              }
            }
          }
        });
      }
    });
  }

  /**
   * A null listener does nothing. The controller must have been created by initialize, or the
   * callback gets "Terminal not available.".
   */
  public void connect(final TerminalConnectionCallbacks connectionListener) {
    Logger.debug("connect() called.");
    checkInitialized();
    if (connectionListener != null) {
      // Replacing the request means a later connect call takes over the callbacks of an earlier
      // one still in progress.
      connectionRequest = new ConnectRequest(connectionListener, MarshallerFactory.getInstance().getCallbackExecutor());

      if (terminalController != null) {
        runAsync(new Runnable() {
          @Override public void run() {
            // The flag is set on the worker thread just before connecting, so disconnect and error
            // events that follow are treated as connect failures.
            connectPending.set(true);
            terminalController.connect();
          }
        });
      } else {
        connectionRequest.onError(new ErrorMessage() {
          @Override
          public String getMessage() {
            return "Terminal not available.";
          }
        });
      }
    }
  }

  public void disconnect() {
    Logger.debug("disconnect()");
    // Nothing happens unless initialize created a controller and onConnected has fired since the
    // last disconnect.
    if (terminalController != null && terminalConnected) {
      // The app is done with the session: the disconnect this causes is not an error to report.
      transactionListener = null;
      runAsync(new Runnable() {
        @Override public void run() {
          terminalController.disconnect();
        }
      });
    }
  }

  /**
   * Reports through the current transaction listener when initialize has not completed, and
   * reports nothing if no listener is set.
   */
  private void checkInitialized() {
    // Only startTransaction stops after this report; connect goes on and tries to connect anyway.
    if (!initialized) {
      if (transactionListener != null) {
        transactionListener.onError(new ErrorMessage() {
          @Override
          public String getMessage() {
            return "Transaction Manager has not been initialized.";
          }
        });

      }
    }
  }

  private void handleTerminalResponse(TerminalResponse response) {
    // A null response is reported as an error on the transaction listener, which startTransaction
    // must have set.
    if (response != null) {
      processTerminalResponse(response);
    } else {
      transactionListener.onError(new ErrorMessage() {
        @Override
        public String getMessage() {
          return "No response received from the terminal.";
        }
      });
    }
  }

  private void processTerminalResponse(final TerminalResponse response) {
    Logger.debug("processTerminalResponse() called with: response=[%s]", response);
    // The final result is built from the terminal's outcome together with the gateway reply stored
    // when the session went online.
    TransactionResponse.Builder transactionResponseBuilder = new TransactionResponse.Builder();
    if (transactionRequest != null) {
      transactionResponseBuilder.setTransactionType(transactionRequest.getTransactionType()).setTenderType(transactionRequest.getTenderType());
    } else {
      Logger.warn("mTransactionRequest is null. The transaction type and tender type cannot be determined.");
    }

    // Card data from the terminal response replaces the current card data.
    if (response.getCardData() != null) {
      cardData = response.getCardData();
    }
    if (cardData != null) {
      populateCardData(transactionResponseBuilder, cardData, gatewayResponse);
    } else {
      Logger.debug("Unable to get receipt because card data is missing.");
    }

    if (gatewayResponse != null) {
      transactionResponseBuilder.setApprovedAmount(gatewayResponse.getApprovedAmount()).setHostAuthCode(gatewayResponse.getHostAuthCode()).setTipAmount(gatewayResponse.getTipAmount()).setHostTransactionId(gatewayResponse.getHostTransactionId()).setToken(gatewayResponse.getToken());

      // An empty masked PAN from the gateway does not overwrite the one populateCardData took from
      // the card data.
      if (!TextUtils.isEmpty(gatewayResponse.getMaskedPan())) {
        transactionResponseBuilder.setMaskedPan(gatewayResponse.getMaskedPan());
      }

      transactionResponseBuilder.setHostTransactionId(gatewayResponse.getHostTransactionId());

      transactionResponseBuilder.setOriginalGatewayTxnId(gatewayResponse.getOriginalGatewayTxnId());
      transactionResponseBuilder.setOriginalRspDT(gatewayResponse.getOriginalRspDT());
      transactionResponseBuilder.setOriginalClientTxnId(gatewayResponse.getOriginalClientTxnId());
      transactionResponseBuilder.setOriginalAuthCode(gatewayResponse.getOriginalAuthCode());
      transactionResponseBuilder.setOriginalRefNbr(gatewayResponse.getOriginalRefNbr());
      transactionResponseBuilder.setOriginalAuthAmt(gatewayResponse.getOriginalAuthAmt());
      transactionResponseBuilder.setOriginalCardType(gatewayResponse.getOriginalCardType());
      transactionResponseBuilder.setOriginalCardNbrLast4(gatewayResponse.getOriginalCardNbrLast4());
    }

    // A mock gateway follows separate rules, in setMockTransactionResult.
    if (gatewayConfiguration != null && gatewayConfiguration.getGatewayType() == GatewayType.MOCK) {
      setMockTransactionResult(response, transactionResponseBuilder);
    } else {
      TransactionResult result;
      switch (response.getResponseCode()) {
        case APPROVED_ONLINE:
        case APPROVED_OFFLINE:
          result = TransactionResult.APPROVED;
          break;
        case DECLINED_OFFLINE:
          result = TransactionResult.DECLINED_OFFLINE;
          break;
        case TRANSACTION_CANCELLED:
          result = TransactionResult.CANCELLED;
          break;
        case DECLINED_ONLINE:
          result = TransactionResult.DECLINED_ONLINE;
          break;
        case REVERSAL_REQUIRED:
          // When a reversal is required and a reference exists, a void is sent and nothing is
          // delivered yet. Its reply returns as VOID with lastGatewayAction set to VOID, so
          // handleReversalResponse builds the final result.
          if (isTransactionReversible(transactionRequest, gatewayResponse)) {
            transactionResponseBuilder.setTransactionResult(TransactionResult.POST_AUTH_REVERSAL);
            performVoidFromTerminal(response);
            return;
          } else {
            result = TransactionResult.DECLINED_ONLINE;
            break;
          }
        default:
          result = TransactionResult.DECLINED_ONLINE;
      }
      transactionResponseBuilder.setTransactionResult(result);
    }

    transactionResponseBuilder.setResponseMap(responseMap).setResponseCodeMap(responseCodeMap);
    TransactionResponse transactionResponse = transactionResponseBuilder.build();
    // An approved commercial card must first be adjusted. The built response is held in the field,
    // and handleAdjustmentResponse delivers it after the gateway answers the adjustment.
    if (TransactionResult.APPROVED == transactionResponse.getTransactionResult() && isTransactionAdjustmentRequired()) {
      this.transactionResponse = transactionResponse;
      requestCommercialCardData();
    } else {
      dispatchFinalResponse(transactionResponse);
    }
  }

  /**
   * The transaction can be reversed when any reference exists: the reply's host transaction id, or
   * the request's POS reference or gateway transaction id. For example, an empty host id with a
   * POS reference of "123" gives true. A null request or reply gives false.
   */
  private boolean isTransactionReversible(final TransactionRequest transactionRequest, final GatewayResponse hostResponse) {
    Logger.debug("isTransactionReversible() called.");
    boolean isReversible = false;
    if (transactionRequest == null) {
      Logger.error("transactionRequest is null.");
      return false;
    } else if (hostResponse == null) {
      Logger.error("gatewayResponse is null.");
      return false;
    }

    if (!TextUtils.isEmpty(hostResponse.getHostTransactionId()) || !TextUtils.isEmpty(transactionRequest.getPosReferenceNumber()) || !TextUtils.isEmpty(transactionRequest.getGatewayTransactionId())) {
      isReversible = true;
    }

    return isReversible;
  }

  /**
   * With the mock gateway, an approved gateway reply wins over a terminal DECLINED_ONLINE or
   * REVERSAL_REQUIRED and yields APPROVED, with no void. Otherwise the mapping matches the live
   * one, except that REVERSAL_REQUIRED falls to DECLINED_ONLINE.
   */
  private void setMockTransactionResult(TerminalResponse response, TransactionResponse.Builder transactionResponseBuilder) {
    TransactionResult result;
    if (gatewayResponse != null && gatewayResponse.isApproved() &&
            (response.getResponseCode() == TerminalResponseCode.DECLINED_ONLINE || response.getResponseCode() == TerminalResponseCode.REVERSAL_REQUIRED)) {
      result = TransactionResult.APPROVED;
    } else {
      switch (response.getResponseCode()) {
        case APPROVED_ONLINE:
        case APPROVED_OFFLINE:
          result = TransactionResult.APPROVED;
          break;
        case DECLINED_OFFLINE:
          result = TransactionResult.DECLINED_OFFLINE;
          break;
        case TRANSACTION_CANCELLED:
          result = TransactionResult.CANCELLED;
          break;
        case DECLINED_ONLINE:
        default:
          result = TransactionResult.DECLINED_ONLINE;
      }
    }

    transactionResponseBuilder.setTransactionResult(result);
  }

  private void dispatchFinalResponse(TransactionResponse response) {
    // With no listener nothing is delivered and the session is not reset. With one, resetting
    // first lets the callback start a new session without having its fields cleared afterwards.
    if (transactionListener != null) {
      resetFields();
      transactionListener.onTransactionComplete(response);
    }
  }

  private void dispatchGatewayResponse(final GatewayResponse response) {
    Logger.debug("handleGatewayResponse() called with: gatewayResponse=[%s]", response);
    // A reply that arrives after resetFields has cleared the session is dropped and only logged.
    if (transactionRequest == null) {
      Logger.error("GatewayResponse received after transaction session has completed");
      return;
    }

    // A null reply, or one without an action, is ignored with no callback.
    if (response != null && response.getGatewayAction() != null) {
      // Messages are recorded before the handler runs, so the response built for this reply
      // already carries them.
      recordResponseMaps(response);
      switch (response.getGatewayAction()) {
        case SALE:
          handleSaleResponse(response);
          break;
        case AUTH:
          handleAuthResponse(response);
          break;
        case TIP_ADJUST:
        case REFUND:
        case PARTIAL_REFUND:
          dispatchGatewayResponse2(response, false);
          break;
        case VOID:
        case CAPTURE:
          // A void sent by this session for an auth, sale or forced auth is a reversal and is
          // reported against the original reply. A VOID started by the app has a VOID request type
          // and is reported as is.
          if (isVoidOfAuthorization(transactionRequest.getTransactionType())) {
            handleReversalResponse(gatewayResponse, response);
          } else {
            dispatchGatewayResponse2(response, false);
          }
          break;
        case TRANSACTION_ADJUSTMENT:
          handleAdjustmentResponse(gatewayResponse, response);
          break;
        case VERIFY:
          handleVerifyResponse(response);
          break;
        case BATCH_CLOSE:
          handleBatchCloseResponse(response);
          break;
        case FORCE_AUTH:
          handleForcedAuthResponse(response);
          break;
        case TOKENIZE_CARD:
          handleTokenizeResponse(response);
          break;
        default:
          if (transactionListener != null) {
            transactionListener.onError(new ErrorMessage() {
              @Override
              public String getMessage() {
                return "The gateway responded with an action that could not be processed: action=[" + response.getGatewayAction() + "]";
              }
            });
          }
      }
    }
  }

  /**
   * Both parts must hold. lastGatewayAction must be VOID, which only performVoidFromTerminal and
   * performReversal set, and the request type must be AUTH, SALE or FORCED_AUTH. A VOID started
   * through startTransaction gives false, because its request type is VOID.
   */
  private boolean isVoidOfAuthorization(TransactionType transactionType) {
    return lastGatewayAction == GatewayAction.VOID && (transactionType == TransactionType.AUTH || transactionType == TransactionType.SALE || transactionType == TransactionType.FORCED_AUTH);
  }

  /**
   * Each action maps to one transaction type, so a second reply with the same action overwrites
   * the first entry. A sale followed by its void leaves two entries, SALE and VOID. Actions that
   * convertToTransactionType does not map, such as VERIFY, record nothing.
   */
  private void recordResponseMaps(GatewayResponse response) {
    if (convertToTransactionType(response.getGatewayAction()) != null) {
      // The host's own message is preferred. The gateway's generic message is used only when the
      // host message is empty.
      if (!TextUtils.isEmpty(response.getHostResponseMessage())) {
        if (response.getGatewayAction() == null) return;
        responseMap.put(convertToTransactionType(response.getGatewayAction()), response.getHostResponseMessage());
      } else {
        responseMap.put(convertToTransactionType(response.getGatewayAction()), response.getResponseMessage());
      }
      responseCodeMap.put(convertToTransactionType(response.getGatewayAction()), response.getResponseCode());
    }
  }

  private void handleAuthResponse(GatewayResponse response) {
    // Kept so that processTerminalResponse, the reversal and adjustment paths and
    // isTransactionAdjustmentRequired can read it later.
    gatewayResponse = response;
    handleAuthSaleResponse(response);
  }

  private void handleSaleResponse(GatewayResponse response) {
    gatewayResponse = response;
    handleAuthSaleResponse(response);
  }

  /**
   * Chip (SCR) and contactless EMV replies go back to the terminal to finish the card session. The
   * final result then arrives as a terminal response in processTerminalResponse, not from here.
   */
  private void handleAuthSaleResponse(GatewayResponse hostResponse) {
    Logger.debug("handleAuthSaleResponse() called with: hostResponse=[" + hostResponse + "]");
    CardDataSource cardDataSource = hostResponse.getCardDataSourceType();
    // Swiped or keyed sales and auths end here. A commercial card goes on to adjustment, and any
    // other card gets its result from dispatchAuthResponse.
    if (terminalController != null && (cardDataSource == CardDataSource.Insert || cardDataSource == CardDataSource.Tap)) {
      // EMV transactions hand the host response back to the terminal to complete.
      final TerminalInteractionRequest interactionRequest = new TerminalInteractionRequest();
      interactionRequest.setEventType(TerminalEventType.HOST_PROCESSING);
      interactionRequest.setGatewayResponse(hostResponse);
      runAsync(new Runnable() {
        @Override public void run() {
          terminalController.sendInteractionResponse(interactionRequest);
        }
      });
    } else if (isTransactionAdjustmentRequired()) {
      requestCommercialCardData();
    } else {
      dispatchAuthResponse(hostResponse);
    }
  }

  private void handleVerifyResponse(GatewayResponse response) {
    // Stored before populateCardData, whose receipt is built from the stored reply.
    gatewayResponse = response;
    TransactionResponse.Builder builder = new TransactionResponse.Builder();
    builder.setCardType(response.getCardType()).setTransactionType(transactionRequest.getTransactionType()).setApprovedAmount(response.getApprovedAmount()).setHostAuthCode(response.getHostAuthCode()).setToken(response.getToken()).setResponseCodeMap(responseCodeMap).setResponseMap(responseMap)
            .setOriginalGatewayTxnId(response.getOriginalGatewayTxnId()).setOriginalRspDT(response.getOriginalRspDT()).setOriginalClientTxnId(response.getOriginalClientTxnId()).setOriginalAuthCode(response.getOriginalAuthCode()).setOriginalRefNbr(response.getOriginalRefNbr())
            .setOriginalAuthAmt(response.getOriginalAuthAmt()).setOriginalCardType(response.getOriginalCardType()).setOriginalCardNbrLast4(response.getOriginalCardNbrLast4());
    if (cardData != null) {
      populateCardData(builder, cardData, gatewayResponse);
    }
    builder.setHostTransactionId(response.getHostTransactionId()).setTenderType(transactionRequest.getTenderType());
    // Approved only when the reply is approved and carries neither an error nor a reversal flag;
    // every other case is DECLINED_ONLINE.
    builder.setTransactionResult(!response.isReversalRequired() && !response.hasError() && response.isApproved() ? TransactionResult.APPROVED : TransactionResult.DECLINED_ONLINE);
    dispatchResponse(builder);
  }

  private void handleForcedAuthResponse(GatewayResponse response) {
    // A forced auth is not stored as gatewayResponse. It goes through the same reversal, decline
    // or approval choice as a keyed auth.
    dispatchAuthResponse(response);
  }

  private void handleTokenizeResponse(GatewayResponse response) {
    gatewayResponse = response;
    TransactionResponse.Builder builder = new TransactionResponse.Builder();
    builder.setTransactionType(transactionRequest.getTransactionType()).setResponseMap(responseMap).setResponseCodeMap(responseCodeMap).setHostAuthCode(response.getHostAuthCode()).setHostTransactionId(response.getHostTransactionId()).setMaskedPan(response.getMaskedPan()).setCardHolderId(response.getCardHolderId())
            .setToken(response.getToken()).setOriginalGatewayTxnId(response.getOriginalGatewayTxnId()).setOriginalRspDT(response.getOriginalRspDT()).setOriginalClientTxnId(response.getOriginalClientTxnId()).setOriginalAuthCode(response.getOriginalAuthCode()).setOriginalRefNbr(response.getOriginalRefNbr()).setOriginalAuthAmt(response.getOriginalAuthAmt())
            .setOriginalCardType(response.getOriginalCardType()).setOriginalCardNbrLast4(response.getOriginalCardNbrLast4());

    setResponseResult(builder, response, false);
    // During SAF forwarding the result is collected rather than delivered.
    if (safCallbackMarshaller != null) {
      setResponseResult2(builder);
    } else {
      dispatchResponse(builder);
    }
  }

  private void handleBatchCloseResponse(GatewayResponse response) {
    if (transactionRequest == null) {
      Logger.debug("handleBatchCloseResponse() called with null mTransactionRequest");
      reportUnexpectedError();
      return;
    }

    TransactionResponse.Builder builder = new TransactionResponse.Builder();
    // A batch close carries no card data or amounts, so only the type, the messages and the
    // original-transaction fields are set.
    builder.setTransactionType(transactionRequest.getTransactionType()).setResponseCodeMap(responseCodeMap).setResponseMap(responseMap).setOriginalGatewayTxnId(response.getOriginalGatewayTxnId()).setOriginalRspDT(response.getOriginalRspDT()).setOriginalClientTxnId(response.getOriginalClientTxnId())
            .setOriginalAuthCode(response.getOriginalAuthCode()).setOriginalRefNbr(response.getOriginalRefNbr()).setOriginalAuthAmt(response.getOriginalAuthAmt()).setOriginalCardType(response.getOriginalCardType()).setOriginalCardNbrLast4(response.getOriginalCardNbrLast4());
    setResponseResult(builder, response, false);

    dispatchResponse(builder);
  }

  /*
  * Builds the response for a void of an earlier auth or sale from the original response and the void result.
  * */
  private void handleReversalResponse(GatewayResponse originalResponse, GatewayResponse voidResponse) {
    // An approved void replaces all messages with one entry under the original action's type. For
    // a SALE that gives {SALE: "Tender authorization reversed"}. A declined void keeps the
    // messages recorded so far.
    if (voidResponse.isApproved()) {
      responseMap.clear();
      responseCodeMap.clear();

      if (convertToTransactionType(originalResponse.getGatewayAction()) != null) {
        responseMap.put(convertToTransactionType(originalResponse.getGatewayAction()), "Tender authorization reversed");
      }
    }

    TransactionResponse.Builder builder = new TransactionResponse.Builder();
    // Identifiers come from the original reply, and the approved amount is set to 0 because the
    // authorization no longer stands.
    builder.setCardType(originalResponse.getCardType()).setTransactionType(transactionRequest.getTransactionType()).setApprovedAmount(0L).setResponseMap(responseMap).setHostAuthCode(originalResponse.getHostAuthCode()).setHostTransactionId(originalResponse.getHostTransactionId()).setTenderType(transactionRequest
            .getTenderType())
            .setOriginalGatewayTxnId(originalResponse.getOriginalGatewayTxnId()).setOriginalRspDT(originalResponse.getOriginalRspDT()).setOriginalClientTxnId(originalResponse.getOriginalClientTxnId())
            .setOriginalAuthCode(originalResponse.getOriginalAuthCode()).setOriginalRefNbr(originalResponse.getOriginalRefNbr())
            .setOriginalAuthAmt(originalResponse.getOriginalAuthAmt()).setOriginalCardType(originalResponse.getOriginalCardType())
            .setOriginalCardNbrLast4(
                    originalResponse.getOriginalCardNbrLast4());
    if (cardData != null) {
      populateCardData(builder, cardData, originalResponse);
    }
    builder.setMaskedPan(originalResponse.getMaskedPan());

    // The result is CANCELLED when the void reply has an error or reversal flag. Otherwise
    // isVoidOfAuthorization is true on this path, so it is POST_AUTH_REVERSAL whether or not the
    // void was approved.
    setResponseResult(builder, voidResponse, false);
    dispatchResponse(builder);
  }

  private void handleAdjustmentResponse(GatewayResponse originalResponse, GatewayResponse adjustmentResponse) {
    Logger.debug("handleTransactionAdjustmentResponse() called with: originalGatewayResponse=[" + originalResponse
            + "] and lastGatewayResponse=[" + adjustmentResponse + "]");
    // A failed adjustment does not fail the transaction. The maps are rebuilt from the original
    // reply alone, so the app sees the sale or auth message and not the adjustment's.
    if (!adjustmentResponse.isApproved()) {
      Logger.warn("TransactionAdjustment failed. Proceed with regular response of previous operation.");
      responseMap.clear();
      responseCodeMap.clear();
      recordResponseMaps(originalResponse);
    }

    CardDataSource cardDataSource = originalResponse.getCardDataSourceType();
    // For chip and contactless EMV, the terminal result stored in processTerminalResponse is
    // delivered. If none is stored, nothing is delivered and the session stays open. Swiped and
    // keyed cards rebuild the response from the original gateway reply.
    if (terminalController != null && (cardDataSource == CardDataSource.Insert || cardDataSource == CardDataSource.Tap)) {
      if (transactionResponse != null) {
        if (transactionListener != null) {
          resetFields();
          transactionListener.onTransactionComplete(transactionResponse);
        }
      } else {
        Logger.warn("No Transaction Response present for Adjustment.");
      }
    } else {
      dispatchAuthResponse(originalResponse);
    }
  }

  /**
   * Keyed card data is tried first, then a token. Only when neither is present does the terminal
   * read the card, which comes back as a HOST_PROCESSING event.
   */
  private void performAuthorization(TransactionRequest transactionRequest) {
    Logger.debug("performAuth()");
    if (transactionRequest.getKeyedCardData() != null) {
      performManualAuthSale(transactionRequest);
    } else if (!TextUtils.isEmpty(transactionRequest.getToken())) {
      performAuthSaleWithToken(transactionRequest);
    } else {
      TerminalRequest terminalRequest = new TerminalRequest(TerminalRequestType.TENDER_GOODS);
      terminalRequest.setTransactionType(transactionRequest.getTransactionType());
      terminalRequest.setTotal(transactionRequest.getTotal());
      terminalRequest.setTip(transactionRequest.getTip());
      terminalRequest.setCashBack(transactionRequest.getCashBack());
      terminalRequest.setTenderType(transactionRequest.getTenderType());
      sendTerminalRequest(terminalRequest);
    }
  }

  private void performTipAdjust(TransactionRequest transactionRequest) {
    Logger.debug("performTipAdjust()");
    final TransactionRequest2.Builder builder = new TransactionRequest2.Builder(GatewayAction.TIP_ADJUST);
    // No card is read. The tip is applied to the transaction named by the request's gateway id.
    builder.setAmount(transactionAmount).setTip(transactionRequest.getTip()).setGatewayTransactionId(transactionRequest.getGatewayTransactionId());
    lastGatewayAction = GatewayAction.TIP_ADJUST;

    if (gatewayController != null) {
      initialGatewayRequest = builder.build();
      runAsync(new Runnable() {
        @Override public void run() {
          gatewayController.sendRequest(initialGatewayRequest);
        }
      });
    } else {
      reportGatewayUnavailable();
    }
  }

  private void performTransactionAdjustment(final CommercialCardData commercialCardData) {
    Logger.debug("performTransactionAdjustment() called.");
    // The adjustment reuses tax and tip from the original request and the host id from the stored
    // reply. Without the original request it stops with an error and leaves the session as it is.
    if (initialGatewayRequest == null) {
      Logger.error("mInitialGatewayRequest is null. Adjustment cannot be completed with missing initial transaction info.");
      reportUnexpectedError();
      return;
    }

    final TransactionRequest2.Builder builder = new TransactionRequest2.Builder(GatewayAction.TRANSACTION_ADJUSTMENT);
    builder.setAmount(transactionAmount).setTax(initialGatewayRequest.getTax()).setTip(initialGatewayRequest.getTip()).setGatewayTransactionId(gatewayResponse.getHostTransactionId()).setCommercialCardData(commercialCardData);
    if (gatewayController != null) {
      // The adjustment is kept in adjustmentRequest, so initialGatewayRequest still holds the
      // original request that getReceipt uses for EMV receipts.
      runAsync(new Runnable() {
        @Override public void run() {
          lastGatewayAction = GatewayAction.TRANSACTION_ADJUSTMENT;
          adjustmentRequest = builder.build();
          gatewayController.sendRequest(adjustmentRequest);
        }
      });
    } else {
      reportGatewayUnavailable();
    }
  }

  private void performForcedAuth(TransactionRequest transactionRequest) {
    Logger.debug("performForcedAuth()");
    final TransactionRequest2.Builder builder = new TransactionRequest2.Builder(GatewayAction.FORCE_AUTH);
    // Keyed card data is passed as is and may be null.
    builder.setAmount(transactionAmount).setTax(transactionRequest.getTax()).setTip(transactionRequest.getTip()).setCardData(transactionRequest.getKeyedCardData()).setGatewayTransactionId(transactionRequest.getGatewayTransactionId());
    lastGatewayAction = GatewayAction.FORCE_AUTH;
    if (gatewayController != null) {
      initialGatewayRequest = builder.build();
      runAsync(new Runnable() {

        @Override public void run() {
          gatewayController.sendRequest(initialGatewayRequest);
        }
      });
    } else {
      reportGatewayUnavailable();
    }
  }

  /**
   * Sends the card data read by the terminal to the gateway.
   *
   * @param hostRequest the host request
   */
  private void performHostProcessing(final TerminalHostEvent hostRequest) {
    Logger.debug("performHostProcessing() called with:  request = [%s]", hostRequest);

    // Null when there is no request or its type is unsupported; getGatewayProcessingAction has
    // then already reported the type error.
    final GatewayAction gatewayAction = getGatewayProcessingAction();
    CardData cardData = hostRequest.getCardData();
    if (gatewayAction != null) {
      this.cardData = cardData;
      final TransactionRequest2.Builder builder = new TransactionRequest2.Builder(getGatewayProcessingAction()).setGateway(TenderType.CreditCard).setAmount(transactionAmount).setTip(transactionRequest
              .getTip()).setCardData(cardData).setTax(transactionRequest.getTax())
              .setTaxCategory(transactionRequest
                      .getTaxCategory()).setPosReferenceNumber(transactionRequest.getPosReferenceNumber()).setAddress(transactionRequest.getAddress()).setGenerateToken(transactionRequest.isGenerateToken());

      // Values from the app's request win over those the cardholder gave in hostProcessingData.
      // This applies to the invoice number, address and email.
      if (!TextUtils.isEmpty(transactionRequest.getInvoiceNumber())) {
        builder.setInvoiceNumber(transactionRequest.getInvoiceNumber());
      } else if (hostProcessingData != null) {
        builder.setInvoiceNumber(hostProcessingData.getInvoiceNumber());
      }

      // A token is asked for when either side asks: a request flag of false with a cardholder flag
      // of true gives true.
      if (!transactionRequest.isGenerateToken()) {
        if (hostProcessingData != null) {
          builder.setGenerateToken(hostProcessingData.isGenerateToken());
        }
      } else {
        builder.setGenerateToken(true);
      }

      if (transactionRequest.getAddress() != null) {
        builder.setAddress(transactionRequest.getAddress());
      } else if (hostProcessingData != null && !TextUtils.isEmpty(hostProcessingData.getPostalCode())) {
        Address address = new Address();
        address.setPostalCode(hostProcessingData.getPostalCode());
        builder.setAddress(address);
      }

      if (!TextUtils.isEmpty(transactionRequest.getEmailAddress())) {
        Customer customer = new Customer();
        customer.setEmail(transactionRequest.getEmailAddress());
        builder.setCustomer(customer);
      } else if (hostProcessingData != null && !TextUtils.isEmpty(hostProcessingData.getEmail())) {
        Customer customer = new Customer();
        customer.setEmail(hostProcessingData.getEmail());
        builder.setCustomer(customer);
      }

      if (hostProcessingData != null && !TextUtils.isEmpty(hostProcessingData.getSignatureFileLocation())) {
        builder.setReceipt(hostProcessingData.getSignatureFileLocation());
      }

      if (getGatewayProcessingAction() == GatewayAction.REFUND) {
        builder.setPaymentMethod(PaymentMethod.VOIDED_BY_CUSTOMER);
      }

      if (this.cardData != null) {
        builder.setCvmResult(this.cardData.getCvmResult());
      }

      if (terminalConfiguration != null) {
        TerminalCapabilities terminalCapabilities = new TerminalCapabilities();
        terminalCapabilities.setAuthenticationCapability(terminalConfiguration.getAuthenticationCapability());
        terminalCapabilities.setInputCapability(terminalConfiguration.getCapability());
        terminalCapabilities.setOperatingEnvironment(terminalConfiguration.getOperatingEnvironment());
        terminalCapabilities.setOutputCapability(terminalConfiguration.getOutputCapability());
        // Writes the configured terminal type into the TerminalInfo from onConnected, which must
        // therefore be set before host processing.
        terminalInfo.setTerminalType(terminalConfiguration.getTerminalType());
        builder.setTerminalCapabilities(terminalCapabilities);
      }

      builder.setTerminalInfo(terminalInfo).build();
      initialGatewayRequest = builder.build();
      // Recorded so a later reply can be matched against what this session sent.
      lastGatewayAction = initialGatewayRequest.getContext();

      // The cardholder's extra data is used by one host processing only.
      hostProcessingData = null;

      // Only a swiped card can be stored offline here. Chip and tap cards go online even when the
      // network is flagged as unavailable.
      if (networkUnavailable && safEnabled && this.cardData != null && this.cardData.getCardDataSource() == CardDataSource.Swipe) {
        storeTransactionOffline(initialGatewayRequest);
      } else {
        runAsync(new Runnable() {
          @Override public void run() {
            // Set to false while a gateway request is outstanding. resetFields sets it back to
            // true.
            responseInProgress.set(false);
            gatewayController.sendRequest(initialGatewayRequest);
          }
        });
      }
    } else {
      handleMissingHostAction(cardData);
    }
  }

  private void performRefund() {
    performRefundWithAction(GatewayAction.REFUND);
  }

  private void performPartialRefund() {
    performRefundWithAction(GatewayAction.PARTIAL_REFUND);
  }

  /**
   * With a gateway id or POS reference the refund goes straight to the gateway, and the gateway id
   * wins when both are present. With neither, keyed card data is sent with the refund. With
   * neither and no keyed card, the terminal reads the card and host processing sends the refund.
   */
  private void performRefundWithAction(GatewayAction action) {
    Logger.debug("performRefund() called with: transactionRequest =[%s]", transactionRequest);
    final TransactionRequest2.Builder builder = new TransactionRequest2.Builder(action);
    builder.setAmount(transactionAmount).setTax(transactionRequest.getTax()).setPaymentMethod(PaymentMethod.VOIDED_BY_CUSTOMER).setTip(transactionRequest.getTip());

    if (!isMissingReference()) {
      if (!TextUtils.isEmpty(transactionRequest.getGatewayTransactionId())) {
        builder.setGatewayTransactionId(transactionRequest.getGatewayTransactionId());
      } else if (!TextUtils.isEmpty(transactionRequest.getPosReferenceNumber())) {
        builder.setPosReferenceNumber(transactionRequest.getPosReferenceNumber());
      } else {
        return;
      }
    } else if (transactionRequest.getKeyedCardData() != null) {
      builder.setCardData(transactionRequest.getKeyedCardData());
    } else {
      TerminalRequest terminalRequest = new TerminalRequest(TerminalRequestType.TENDER_REFUND);
      terminalRequest.setTransactionType(transactionRequest.getTransactionType());
      terminalRequest.setTip(transactionRequest.getTip());
      // A null total becomes 0 for the terminal.
      terminalRequest.setTotal(transactionRequest.getTotal() == null ? 0 : transactionRequest.getTotal());
      sendTerminalRequest(terminalRequest);
      return;
    }

    sendGatewayRequest(builder);
  }

  /**
   * References come from the parameter, while tax and tip come from the session's request.
   * startTransaction passes the same object for both.
   */
  private void performVoidTransaction(final TransactionRequest transactionRequest) {
    Logger.debug("performVoid() called with: transactionRequest =[%s]", transactionRequest);
    final TransactionRequest2.Builder builder = new TransactionRequest2.Builder(GatewayAction.VOID);
    // lastGatewayAction is not set to VOID, so the reply is reported as a plain void through
    // dispatchGatewayResponse2.
    builder.setAmount(transactionAmount).setTax(this.transactionRequest.getTax()).setTip(this.transactionRequest.getTip()).setPaymentMethod(PaymentMethod.VOIDED_BY_CUSTOMER);
    // The gateway id wins over the POS reference. With neither, an error is reported and the
    // session is not reset.
    if (!TextUtils.isEmpty(transactionRequest.getGatewayTransactionId())) {
      builder.setGatewayTransactionId(transactionRequest.getGatewayTransactionId());
    } else if (!TextUtils.isEmpty(transactionRequest.getPosReferenceNumber())) {
      builder.setPosReferenceNumber(transactionRequest.getPosReferenceNumber());
    } else {
      reportVoidFailure("Missing transaction id or reference number.");
      return;
    }

    if (gatewayController != null) {
      runAsync(new Runnable() {
        @Override public void run() {
          responseInProgress.set(false);
          initialGatewayRequest = builder.build();
          gatewayController.sendRequest(initialGatewayRequest);
        }
      });
    } else {
      reportGatewayUnavailable();
    }
  }

  /*
  * Voids the host transaction when the terminal reports that a reversal is required.
  * */
  private void performVoidFromTerminal(TerminalResponse terminalResponse) {
    Logger.debug("performVoid() called with: terminalResponse =[%s]", terminalResponse);
    final TransactionRequest2.Builder builder = new TransactionRequest2.Builder(GatewayAction.VOID);
    // The void reason comes from the terminal's response code through VoidReasonMapper, and the
    // host id comes from the stored gateway reply.
    builder.setAmount(transactionAmount).setTax(transactionRequest.getTax()).setGatewayTransactionId(gatewayResponse.getHostTransactionId()).setCardData(terminalResponse.getCardData()).setPaymentMethod(VoidReasonMapper.fromResponseCode(terminalResponse.getResponseCode()));
    if (gatewayController != null) {
      runAsync(new Runnable() {
        @Override public void run() {
          // Setting VOID here makes the reply's handler treat it as a reversal of the original
          // auth or sale.
          lastGatewayAction = GatewayAction.VOID;
          adjustmentRequest = builder.build();
          gatewayController.sendRequest(adjustmentRequest);
        }
      });
    } else {
      reportGatewayUnavailable();
    }
  }

  /**
   * Voids an authorization that the gateway flagged for reversal. The reply's host id is
   * preferred, then the request's gateway id, then its POS reference. The void reason is whatever
   * VoidReasonMapper returns for null.
   */
  private void performReversal(TransactionRequest transactionRequest, GatewayResponse response) {
    Logger.debug("performVoid() called with: transactionRequest =[%s]", transactionRequest);
    final TransactionRequest2.Builder builder = new TransactionRequest2.Builder(GatewayAction.VOID);
    builder.setAmount(transactionAmount).setTax(this.transactionRequest.getTax()).setPaymentMethod(VoidReasonMapper.fromResponseCode(null));
    if (!TextUtils.isEmpty(response.getHostTransactionId())) {
      builder.setGatewayTransactionId(response.getHostTransactionId());
    } else if (!TextUtils.isEmpty(transactionRequest.getGatewayTransactionId())) {
      builder.setGatewayTransactionId(transactionRequest.getGatewayTransactionId());
    } else if (!TextUtils.isEmpty(transactionRequest.getPosReferenceNumber())) {
      builder.setPosReferenceNumber(transactionRequest.getPosReferenceNumber());
    } else {
      reportVoidFailure("Missing transaction id or reference number.");
      return;
    }

    if (gatewayController != null) {
      runAsync(new Runnable() {
        @Override public void run() {
          lastGatewayAction = GatewayAction.VOID;
          adjustmentRequest = builder.build();
          gatewayController.sendRequest(adjustmentRequest);
        }
      });
    } else {
      reportGatewayUnavailable();
    }
  }

  private void reportVoidFailure(final String s) {
    if (transactionListener != null) {
      transactionListener.onError(new ErrorMessage() {
        @Override
        public String getMessage() {
          // Every void failure message starts with this fixed prefix.
          return "Unable to void the transaction. " + s;
        }
      });
    }
  }

  private void performCloseBatch(TransactionRequest transactionRequest) {
    Logger.debug("performCloseBatch()");
    final TransactionRequest2.Builder builder = new TransactionRequest2.Builder(GatewayAction.BATCH_CLOSE);
    // Only the operating user id is sent; the batch itself is chosen by the gateway.
    builder.setOperatingUserId(transactionRequest.getOperatingUserId());

    if (gatewayController != null) {
      runAsync(new Runnable() {
        @Override public void run() {
          initialGatewayRequest = builder.build();
          lastGatewayAction = GatewayAction.BATCH_CLOSE;
          gatewayController.sendRequest(initialGatewayRequest);
        }
      });
    } else {
      reportGatewayUnavailable();
    }
  }

  private void performTokenizeCard(TransactionRequest transactionRequest) {
    Logger.debug("performTokenizeCard()");
    // Uses the same tender request as a sale. A TOKENIZE type makes host processing send
    // TOKENIZE_CARD for the card read. No tip or tender type is set.
    final TerminalRequest terminalRequest = new TerminalRequest(TerminalRequestType.TENDER_GOODS);
    terminalRequest.setTransactionType(transactionRequest.getTransactionType());
    terminalRequest.setTotal(transactionRequest.getTotal() == null ? 0 : transactionRequest.getTotal());

    if (terminalController != null) {
      if (terminalConnected) {
        runAsync(new Runnable() {
          @Override public void run() {
            terminalController.sendRequest(terminalRequest);
          }
        });
      } else {
        reportCardReaderNotConnected();
      }
    } else {
      reportTerminalUnavailable();
    }
  }

  private void performAuthSaleWithToken(TransactionRequest transactionRequest) {
    Logger.debug("performAuthSaleWithToken()");
    // An AUTH request becomes an AUTH action; every other type that reaches here becomes SALE.
    TransactionRequest2.Builder builder = new TransactionRequest2
            .Builder(transactionRequest.getTransactionType() == TransactionType.AUTH ? GatewayAction.AUTH : GatewayAction.SALE);
    // A null total becomes 0.
    builder.setAmount(transactionRequest.getTotal() == null ? 0 : transactionRequest.getTotal()).setTax(transactionRequest.getTax())
            .setToken(transactionRequest.getToken()).setTip(transactionRequest.getTip())
            .setTaxCategory(transactionRequest.getTaxCategory()).setAddress(transactionRequest.getAddress())
            .setInvoiceNumber(transactionRequest.getInvoiceNumber()).setCardHolderId(transactionRequest.getCardHolderId())
            .setPosReferenceNumber(transactionRequest.getGatewayTransactionId()).setGateway(transactionRequest.getTenderType());
    initialGatewayRequest = builder.build();

    // Token requests carry no card data, so storeTransactionOffline accepts them.
    if (safEnabled && networkUnavailable) {
      storeTransactionOffline(initialGatewayRequest);
    } else if (gatewayController != null) {
      runAsync(new Runnable() {
        @Override public void run() {
          lastGatewayAction = initialGatewayRequest.getContext();
          gatewayController.sendRequest(initialGatewayRequest);
        }
      });
    } else {
      reportGatewayUnavailable();
    }
  }

  /**
   * Keyed verify. The card is kept as cardData so handleVerifyResponse can add receipt, masked PAN
   * and card type.
   */
  private void performManualVerify(final TransactionRequest transactionRequest) {
    Logger.debug("performManualVerify()");
    final TransactionRequest2.Builder builder = new TransactionRequest2.Builder(GatewayAction.VERIFY);
    builder.setAmount(transactionRequest.getTotal() == null ? 0 : transactionRequest.getTotal()).setCardData(transactionRequest.getKeyedCardData())
            .setInvoiceNumber(transactionRequest.getInvoiceNumber()).setGenerateToken(transactionRequest.isGenerateToken())
            .setGateway(transactionRequest.getTenderType());
    this.cardData = transactionRequest.getKeyedCardData();
    initialGatewayRequest = builder.build();

    if (gatewayController != null) {
      runAsync(new Runnable() {
        @Override public void run() {
          lastGatewayAction = initialGatewayRequest.getContext();
          gatewayController.sendRequest(initialGatewayRequest);
        }
      });
    } else {
      reportGatewayUnavailable();
    }
  }

  /**
   * Capture with a token goes to performTokenCapture. Any other capture is sent to the gateway by
   * transaction id.
   */
  private void performCapture(final TransactionRequest transactionRequest) {
    Logger.debug("performCapture()");
    if (!TextUtils.isEmpty(transactionRequest.getToken())) {
      performTokenCapture(transactionRequest);
    } else {
      final TransactionRequest2.Builder builder = new TransactionRequest2.Builder(GatewayAction.CAPTURE);
      builder.setAmount(transactionRequest.getTotal() == null ? 0 : transactionRequest.getTotal())
              .setTax(transactionRequest.getTax()).setTip(transactionRequest.getTip())
              .setToken(transactionRequest.getToken()).setCardHolderId(transactionRequest.getCardHolderId())
              .setGatewayTransactionId(transactionRequest.getGatewayTransactionId());
      if (gatewayController != null) {
        runAsync(new Runnable() {
          @Override public void run() {
          // Card data, CVM result and tender type are copied only when an earlier gateway request
          // from this session is still held. resetFields clears it after each delivered result.
          if (initialGatewayRequest != null) {
            lastGatewayAction = GatewayAction.CAPTURE;
            builder.setCardData(initialGatewayRequest.getCardData()).setCvmResult(initialGatewayRequest.getCvmResult()).setGateway(initialGatewayRequest.getGateway());
          }
          initialGatewayRequest = builder.build();
          gatewayController.sendRequest(initialGatewayRequest);
          }
        });
      } else {
        reportGatewayUnavailable();
      }
    }
  }

  private void performTokenCapture(TransactionRequest transactionRequest) {
    Logger.debug("performCaptureWithToken()");
    final TransactionRequest2.Builder builder = new TransactionRequest2.Builder(GatewayAction.CAPTURE);
    // The signature bitmap is sent as tags with the capture.
    builder.setAmount(transactionRequest.getTotal() == null ? 0 : transactionRequest.getTotal()).setTax(transactionRequest.getTax())
            .setTip(transactionRequest.getTip()).setToken(transactionRequest.getToken()).setCardHolderId(transactionRequest.getCardHolderId())
            .setGatewayTransactionId(transactionRequest.getGatewayTransactionId())
            .setTags(transactionRequest.getSignatureBitmap());

    // A token capture can be stored offline. initialGatewayRequest is set first because
    // isCurrentActionSupportedOffline reads it.
    if (networkUnavailable && safEnabled) {
      initialGatewayRequest = builder.build();
      storeTransactionOffline(initialGatewayRequest);
    } else if (gatewayController != null) {
      runAsync(new Runnable() {
        @Override public void run() {
          if (initialGatewayRequest != null) {
            lastGatewayAction = GatewayAction.CAPTURE;
            builder.setCardData(initialGatewayRequest.getCardData()).setCvmResult(initialGatewayRequest.getCvmResult()).setGateway(initialGatewayRequest.getGateway());
          }
          initialGatewayRequest = builder.build();
          gatewayController.sendRequest(initialGatewayRequest);
        }
      });
    } else {
      reportGatewayUnavailable();
    }
  }

  private void performVerify(TransactionRequest transactionRequest) {
    Logger.debug("performVerify()");
    // Keyed cards go straight to the gateway. Otherwise the terminal reads the card, and host
    // processing sends VERIFY.
    if (transactionRequest.getKeyedCardData() != null) {
      performManualVerify(transactionRequest);
    } else {
      TerminalRequest terminalRequest = new TerminalRequest(TerminalRequestType.TENDER_GOODS);
      terminalRequest.setTransactionType(transactionRequest.getTransactionType());
      terminalRequest.setTotal(transactionRequest.getTotal() == null ? 0 : transactionRequest.getTotal());
      terminalRequest.setTenderType(transactionRequest.getTenderType());
      sendTerminalRequest(terminalRequest);
    }
  }

  private void performManualAuthSale(final TransactionRequest transactionRequest) {
    Logger.debug("performManualAuthSale()");

    // An AUTH request becomes AUTH; anything else becomes SALE.
    final TransactionRequest2.Builder builder = new TransactionRequest2.Builder(transactionRequest.getTransactionType() == TransactionType.AUTH ? GatewayAction.AUTH : GatewayAction.SALE);
    builder.setAmount(transactionAmount).setTax(transactionRequest.getTax()).setTip(transactionRequest.getTip()).setGateway(transactionRequest.getTenderType()).setCardData(transactionRequest.getKeyedCardData())
            .setTaxCategory(transactionRequest.getTaxCategory()).setInvoiceNumber(transactionRequest.getInvoiceNumber()).setGenerateToken(transactionRequest.isGenerateToken()).setAddress(transactionRequest.getAddress()).setPosReferenceNumber(transactionRequest.getGatewayTransactionId());

    if (!TextUtils.isEmpty(transactionRequest.getEmailAddress())) {
      Customer customer = new Customer();
      customer.setEmail(transactionRequest.getEmailAddress());
      builder.setCustomer(customer);
    }

    // Kept for receipt and masked PAN in the response built from the reply.
    cardData = transactionRequest.getKeyedCardData();
    initialGatewayRequest = builder.build();
    if (gatewayController != null) {
      runAsync(new Runnable() {
        @Override public void run() {
          lastGatewayAction = initialGatewayRequest.getContext();
          gatewayController.sendRequest(initialGatewayRequest);
        }
      });
    } else {
      reportGatewayUnavailable();
    }
  }

  /**
   * Same routing as performAuthorization: keyed card first, then token, then a card read on the
   * terminal.
   */
  private void performSale(TransactionRequest transactionRequest) {
    Logger.debug("performSale()");
    if (transactionRequest.getKeyedCardData() != null) {
      performManualAuthSale(transactionRequest);
    } else if (!TextUtils.isEmpty(transactionRequest.getToken())) {
      performAuthSaleWithToken(transactionRequest);
    } else {
      TerminalRequest terminalRequest = new TerminalRequest(TerminalRequestType.TENDER_GOODS);
      terminalRequest.setTransactionType(transactionRequest.getTransactionType());
      terminalRequest.setTotal(transactionRequest.getTotal());
      terminalRequest.setTip(transactionRequest.getTip());
      terminalRequest.setCashBack(transactionRequest.getCashBack());
      terminalRequest.setTenderType(transactionRequest.getTenderType());
      sendTerminalRequest(terminalRequest);
    }
  }

  /**
   * isSafTransaction is true only for the response synthesized by storeTransactionOffline after
   * storing a request locally.
   */
  private void dispatchGatewayResponse2(final GatewayResponse gatewayResponse, boolean isSafTransaction) {
    // Fields come from the reply passed in. For a stored offline request this is the synthesized
    // reply, whose host transaction id is the local record id.
    TransactionResponse.Builder builder = new TransactionResponse.Builder();
    builder.setCardType(gatewayResponse.getCardType())
            .setTransactionType(transactionRequest.getTransactionType())
            .setApprovedAmount(gatewayResponse.getApprovedAmount()).setTipAmount(gatewayResponse.getTipAmount())
            .setResponseMap(responseMap).setResponseCodeMap(responseCodeMap).setHostAuthCode(gatewayResponse.getHostAuthCode())
            .setOriginalGatewayTxnId(gatewayResponse.getOriginalGatewayTxnId()).setOriginalRspDT(gatewayResponse.getOriginalRspDT())
            .setOriginalClientTxnId(gatewayResponse.getOriginalClientTxnId()).setOriginalAuthCode(gatewayResponse.getOriginalAuthCode())
            .setOriginalRefNbr(gatewayResponse.getOriginalRefNbr()).setOriginalAuthAmt(gatewayResponse.getOriginalAuthAmt())
            .setOriginalCardType(gatewayResponse.getOriginalCardType()).setOriginalCardNbrLast4(gatewayResponse.getOriginalCardNbrLast4());
    
    if (cardData != null) {
      populateCardData(builder, cardData, this.gatewayResponse);
    } else {
      Logger.warn("Unable to add card data source, masked PAN, Card Type and receipt because mCardData is null.");
    }
    
    builder.setHostTransactionId(gatewayResponse.getHostTransactionId()).setTenderType(transactionRequest.getTenderType());

    setResponseResult(builder, gatewayResponse, isSafTransaction);
    // During SAF forwarding the reply is stored in the field, so setResponseResult2 can check its
    // error flags before deleting the stored record.
    if (safCallbackMarshaller != null) {
      this.gatewayResponse = gatewayResponse;
      setResponseResult2(builder);
    } else {
      dispatchResponse(builder);
    }
  }

  /**
   * The first matching case wins, in this order: a reversal or error flag gives CANCELLED, a void
   * of this session's authorization gives POST_AUTH_REVERSAL, a locally stored request gives SAF,
   * an approval gives APPROVED, and anything else gives DECLINED_ONLINE.
   */
  private void setResponseResult(TransactionResponse.Builder builder, GatewayResponse hostResponse, boolean isSafTransaction) {
    TransactionResult result;
    if (hostResponse.isReversalRequired() || hostResponse.hasError()) {
      result = TransactionResult.CANCELLED;
    } else if (isVoidOfAuthorization(transactionRequest.getTransactionType())) {
      result = TransactionResult.POST_AUTH_REVERSAL;
    } else if (isSafTransaction) {
      result = TransactionResult.SAF;
    } else if (hostResponse.isApproved()) {
      result = TransactionResult.APPROVED;
    } else {
      result = TransactionResult.DECLINED_ONLINE;
    }
    builder.setTransactionResult(result);
  }

  // Collects the response of a SAF transaction and continues with the next queued one.
  private void setResponseResult2(TransactionResponse.Builder builder) {
    // currentSafTransaction must be set, which processPendingSafTransactions does for each
    // forwarded transaction.
    builder.setSafLocalId(String.valueOf(currentSafTransaction.getSafLocalId()));
    if (safResponses == null) {
      safResponses = new ArrayList<>();
    }
    safResponses.add(builder.build());

    // The stored record is deleted when the reply carries neither a reversal flag nor an error. A
    // plain decline also deletes it.
    if (gatewayResponse != null && !gatewayResponse.isReversalRequired() && !gatewayResponse.hasError()) {
      final long id = currentSafTransaction.getSafLocalId();
      runAsync(new Runnable() {
        @Override public void run() {
          Logger.debug("Deleting Saf transaction with id=[%s] from database", id);
          safManager.delete(id);
        }
      });
    }

    // When the queue is empty, all collected responses go out in one callback and the session is
    // reset. resetFields also clears safCallbackMarshaller, which ends SAF mode for later gateway
    // responses.
    if (pendingSafQueue != null && !pendingSafQueue.isEmpty()) {
      processPendingSafTransactions();
    } else {
      safCallbackMarshaller.onSafTransactionsProcessed(safResponses);
      resetFields();
    }
  }

  /**
   * Builds the result for an auth, sale or forced auth that did not finish on the terminal, such
   * as a keyed, token or swiped card. A null tip becomes 0.
   */
  private void dispatchAuthResponse(final GatewayResponse response) {
    TransactionResponse.Builder builder = new TransactionResponse.Builder();
    builder.setCardType(response.getCardType()).setTransactionType(transactionRequest.getTransactionType()).setApprovedAmount(response.getApprovedAmount()).setTipAmount(response.getTipAmount() == null ? 0 : response.getTipAmount()).setHostAuthCode(response.getHostAuthCode()).setToken(response.getToken())
            .setCardHolderId(response.getCardHolderId()).setResponseMap(responseMap).setResponseCodeMap(responseCodeMap)
            .setOriginalGatewayTxnId(response.getOriginalGatewayTxnId()).setOriginalRspDT(response.getOriginalRspDT()).setOriginalClientTxnId(response.getOriginalClientTxnId())
            .setOriginalAuthCode(response.getOriginalAuthCode()).setOriginalRefNbr(response.getOriginalRefNbr()).setOriginalAuthAmt(response.getOriginalAuthAmt())
            .setOriginalCardType(response.getOriginalCardType()).setOriginalCardNbrLast4(response.getOriginalCardNbrLast4());

    if (cardData != null) {
      populateCardData(builder, cardData, gatewayResponse);
    }

    builder.setHostTransactionId(response.getHostTransactionId()).setTenderType(transactionRequest.getTenderType());
    // A reply flagged for reversal that has a reference is marked POST_AUTH_REVERSAL and voided.
    // The response is delivered without waiting for the void's reply.
    if (response.isReversalRequired() && isTransactionReversible(transactionRequest, response)) {
      builder.setTransactionResult(TransactionResult.POST_AUTH_REVERSAL);
      performReversal(transactionRequest, response);
    } else if (response.hasError() || !response.isApproved()) {
      builder.setTransactionResult(TransactionResult.DECLINED_ONLINE);
    } else {
      builder.setTransactionResult(TransactionResult.APPROVED);
    }

    if (safCallbackMarshaller != null) {
      setResponseResult2(builder);
    } else {
      dispatchResponse(builder);
    }
  }

  /**
   * Sets the card data source, masked PAN, card type and receipt. Callers check that the session's
   * card data is non-null first.
   */
  private void populateCardData(TransactionResponse.Builder builder, CardData cardData, GatewayResponse hostResponse) {
    builder.setCardDataSourceType(this.cardData.getCardDataSource());
    builder.setMaskedPan(CardDataUtils.getMaskedPan(this.cardData));
    builder.setCardType(CardDataUtils.getCardType(this.cardData));
    builder.setReceipt(getReceipt(transactionRequest, this.cardData, gatewayResponse));
  }

  private void dispatchResponse(final TransactionResponse.Builder resultBuilder) {
    // As in dispatchFinalResponse, fields are reset before the callback and nothing happens
    // without a listener.
    if (transactionListener != null) {
      resetFields();
      transactionListener.onTransactionComplete(resultBuilder.build());
    }
  }

  /**
   * Clears per-session state only. The listener, the terminal connection, configuration,
   * transactionAmount, hostProcessingData and the held transactionResponse stay. The maps are
   * replaced rather than cleared, so a map already handed to a builder is not emptied.
   */
  private void resetFields() {
    Logger.debug("resetFields() called.");
    cardData = null;
    initialGatewayRequest = null;
    safFlag.set(false);
    responseInProgress.set(true);
    responseMap = new HashMap<>();
    responseCodeMap = new HashMap<>();

    lastGatewayAction = null;
    gatewayResponse = null;
    transactionRequest = null;
    adjustmentRequest = null;
    pendingSafQueue = null;
    currentSafTransaction = null;
    safResponses = null;
    safCallbackMarshaller = null;
    networkUnavailable = false;
  }

  private void handleMissingHostAction(CardData cardData) {
    Logger.debug("handleMissingHostAction called with cardData=[%s]", cardData);
    if (cardData != null) {
      // Swiped and TapMsr reads get an error, chip and tap reads cancel the terminal operation,
      // and other card data sources get no action.
      if (cardData.getCardDataSource() == CardDataSource.Swipe || cardData.getCardDataSource() == CardDataSource.TapMsr) {
        reportInvalidOperation();
      } else if (cardData.getCardDataSource() == CardDataSource.Tap || cardData.getCardDataSource() == CardDataSource.Insert) {
        cancelTerminalOperation();
      }
    } else {
      if (transactionListener != null) {
        transactionListener.onError(new ErrorMessage() {
          @Override
          public String getMessage() {
            return "Invalid gateway operation specified.";
          }
        });
      }
    }
  }

  private void reportInvalidOperation() {
    if (transactionListener != null) {
      transactionListener.onError(new ErrorMessage() {
        @Override
        public String getMessage() {
          return "Invalid operation specified. The transaction could not be completed.";
        }
      });
    }
  }

  private void reportUnexpectedError() {
    if (transactionListener != null) {
      transactionListener.onError(new ErrorMessage() {
        @Override
        public String getMessage() {
          return "An unexpected error occurred. Please try again later.";
        }
      });
    }
  }

  private void cancelTerminalOperation() {
    if (terminalController != null) {
      terminalController.cancel();
    }
  }

  /**
   * The cardholder's answer returns through sendCardholderInteractionResult.
   */
  private void requestEmvApplicationSelection(TerminalHostEvent request) {
    CardholderInteractionRequest requestResults = new CardholderInteractionRequest();
    requestResults.setCardholderInteractionType(CardholderInteractionResultType.EMV_APPLICATION_SELECTION);
    requestResults.setSupportedApplications(request.getSupportedApplications());
    if (transactionListener != null) {
      transactionListener.onCardholderInteractionRequested(requestResults);
    }
  }

  /**
   * The cardholder's answer replaces transactionAmount when it carries a final amount.
   */
  private void requestFinalAmountRequest() {
    CardholderInteractionRequest requestResults = new CardholderInteractionRequest();
    requestResults.setCardholderInteractionType(CardholderInteractionResultType.FINAL_AMOUNT_REQUEST);
    if (transactionListener != null) {
      transactionListener.onCardholderInteractionRequested(requestResults);
    }
  }

  private void requestFinalAmountConfirmation(TerminalHostEvent terminalHostRequest) {
    CardholderInteractionRequest requestResults = new CardholderInteractionRequest();
    requestResults.setCardholderInteractionType(CardholderInteractionResultType.FINAL_AMOUNT_CONFIRMATION);
    requestResults.setFinalTransactionAmount(terminalHostRequest.getFinalTransactionAmount());
    if (transactionListener != null) {
      transactionListener.onCardholderInteractionRequested(requestResults);
    }
  }

  private void requestConfirmHostProcessing(TerminalHostEvent hostRequest) {
    Logger.debug("requestConfirmHostProcessing() called");
    CardholderInteractionRequest requestResults = new CardholderInteractionRequest();
    requestResults.setCardholderInteractionType(CardholderInteractionResultType.REQUEST_PROCEED_HOST_PROCESSING);
    // The card data source is passed along, so the app knows which kind of read its answer applies
    // to.
    if (hostRequest.getCardData() != null) {
      requestResults.setCardDataSourceType(hostRequest.getCardData().getCardDataSource());
    }
    if (transactionListener != null) {
      transactionListener.onCardholderInteractionRequested(requestResults);
    }
  }

  /**
   * The answer continues in performTransactionAdjustment.
   */
  private void requestCommercialCardData() {
    Logger.debug("requestCommercialCardData() called");
    CardholderInteractionRequest requestResults = new CardholderInteractionRequest();
    requestResults.setCardholderInteractionType(CardholderInteractionResultType.COMMERCIAL_CARD_DATA_ENTRY);
    // The requested fields depend on the card brand of the stored gateway reply.
    requestResults.setCommercialCardDataFields(getNecessaryCommercialFieldsToRequest());
    if (transactionListener != null) {
      transactionListener.onCardholderInteractionRequested(requestResults);
    }
  }

  /**
   * Processes the stored SAF transactions with the given local ids.
   *
   * @param safRequests
   * @param transactionResponseCallback
   */
  public void processSafTransactionsByPosReferenceIds(final List<Long> safRequests, ResponseCallback transactionResponseCallback) {
    Logger.debug("processSafTransactionsByPosReferenceIds() called with safLocalIds=[%s]", safRequests);
    // SAF mode starts before the lookup, so the replies to the forwarded requests are collected
    // rather than delivered one by one.
    safCallbackMarshaller = new SafResponseMarshaller(transactionResponseCallback, MarshallerFactory.getInstance().getCallbackExecutor());
    if (safManager != null) {
      runAsync(new Runnable() {
        @Override public void run() {
          List<SafTransaction> safTransactions = safManager.getTransactionsByIds(safRequests);
          // A null or empty lookup ends SAF mode with an INVALID_DATA error. Otherwise the
          // transactions are forwarded one at a time, each reply starting the next in
          // setResponseResult2.
          if (safTransactions != null && !safTransactions.isEmpty()) {
            pendingSafQueue = new ArrayDeque<>(safTransactions);
            processPendingSafTransactions();
          } else {
            notifySafError(SafErrorType.INVALID_DATA, "Saf Transactions not found");
          }
        }
      });
    } else {
      notifySafError(SafErrorType.NOT_INITIALIZED, "Saf Database not initialized");
    }
  }

  private void processPendingSafTransactions() {
    Logger.debug("processPendingSafTransactions() called");
    // ArrayDeque.remove throws on an empty queue; both callers check that it has entries first.
    currentSafTransaction = pendingSafQueue.remove();

    initialGatewayRequest = safManager.toGatewayRequest(currentSafTransaction);
    lastGatewayAction = initialGatewayRequest.getContext();
    buildRequestFromInitialGateway();

    if (gatewayController != null) {
      runAsync(new Runnable() {
        @Override public void run() {
          gatewayController.sendRequest(initialGatewayRequest);
        }
      });
    } else {
      notifySafError(SafErrorType.NOT_INITIALIZED, "Gateway Controller not initialized");
    }
  }

  private void buildRequestFromInitialGateway() {
    Logger.debug("buildTransactionRequestFromInitialGatewayRequest() called");
    // Only the type and tender are set: the type comes from the stored action, and the tender is
    // CreditCard. A stored action that convertToTransactionType cannot map leaves the type null.
    transactionRequest = new TransactionRequest();
    transactionRequest.setTransactionType(convertToTransactionType(initialGatewayRequest.getContext()));
    transactionRequest.setTenderType(TenderType.CreditCard);
  }

  /**
   * The error type is only logged. Without a SAF callback, the error is only logged; with one, it
   * is reported once and SAF mode ends.
   */
  private void notifySafError(final SafErrorType errorType, final String message) {
    // Reached when the SAF store is missing, when the lookup finds no transactions, or when no
    // gateway controller exists for forwarding.
    Logger.debug("callbackOnSafError() called with errorType=[%s] and message=[%s]", errorType, message);
    if (safCallbackMarshaller != null) {
      // The error ends the SAF call: later gateway replies (an offline store) go to the normal
      // listener again instead of the SAF collection.
      SafResponseMarshaller marshaller = safCallbackMarshaller;
      safCallbackMarshaller = null;
      marshaller.onError(new ErrorMessage() {
        @Override
        public String getMessage() {
          return message;
        }
      });
    } else {
      Logger.debug("mSafCallbackMarshaller not initialized");
    }
  }

  /**
   * The session is reset before delivery, which also ends SAF mode.
   */
  public void retrieveSafTransactions(ResponseCallback callback) {
    Logger.debug("getAllValidSafTransactions() called");
    safCallbackMarshaller = new SafResponseMarshaller(callback, MarshallerFactory.getInstance().getCallbackExecutor());
    if (safManager != null) {
      runAsync(new Runnable() {
        @Override public void run() {
          // Calling this during a transaction also clears that transaction's session fields.
          List<SafTransaction> safTransactions = safManager.getAllValidTransactions();
          // Reset before delivering: the callback may start forwarding at once, and that sets a
          // new SAF callback which a later reset would wipe.
          SafResponseMarshaller marshaller = safCallbackMarshaller;
          resetFields();
          marshaller.onSafTransactionsRetrieved(safTransactions);
        }
      });
    } else {
      notifySafError(SafErrorType.NOT_INITIALIZED, "Saf Database not initialized");
    }
  }

  public void sendCardholderInteractionResult(final CardholderInteractionResult result) {
    Logger.debug("sendCardholderInteractionResult() called with: interactionResult = [%s]", result);
    final TerminalInteractionRequest terminalRequest = new TerminalInteractionRequest();
    // The interaction type must be non-null. Commercial card data goes to the gateway as an
    // adjustment, and every other answer is sent to the terminal.
    switch (result.getCardholderInteractionType()) {
      case COMMERCIAL_CARD_DATA_ENTRY:
        performTransactionAdjustment(result.getCommercialCardData());
        return;
      case FINAL_AMOUNT_REQUEST:
        terminalRequest.setEventType(TerminalEventType.FINAL_AMOUNT_REQUEST);
        terminalRequest.setFinalAmount(result.getFinalAmount());
        if (result.getFinalAmount() != null) {
          // A final amount from the cardholder becomes the amount for every gateway request built
          // later in this session.
          transactionAmount = result.getFinalAmount();
        }
        terminalRequest.setCashbackAmount(result.getCashbackAmount());
        terminalRequest.setTipAmount(result.getTipAmount());
        break;
      case FINAL_AMOUNT_CONFIRMATION:
        terminalRequest.setEventType(TerminalEventType.FINAL_AMOUNT_CONFIRMATION);
        terminalRequest.setFinalAmountConfirmed(result.getFinalAmountConfirmed());
        break;
      case REQUEST_PROCEED_HOST_PROCESSING:
        terminalRequest.setEventType(TerminalEventType.REQUEST_PROCEED_HOST_PROCESSING);
        terminalRequest.setContinueHostProcessing(result.getContinueHostProcessingConfirmed());
        // A null network flag counts as available. The extra data is held for the next
        // performHostProcessing.
        networkUnavailable = result.getNetworkUnavailable() != null ? result.getNetworkUnavailable() : false;
        hostProcessingData = result.getHostProcessingAdditionalData();
        break;
      case EMV_APPLICATION_SELECTION:
        terminalRequest.setEventType(TerminalEventType.EMV_APPLICATION_SELECTION);
        terminalRequest.setSelectedAidIndex(result.getSelectedAidIndex());
        break;
    }
    runAsync(new Runnable() {
      @Override public void run() {
        // Needs a terminal controller, since every answer here except commercial data goes to the
        // terminal.
        if (result.getCardholderInteractionType() != CardholderInteractionResultType.COMMERCIAL_CARD_DATA_ENTRY) {
          terminalController.sendInteractionResponse(terminalRequest);
        }
      }
    });
  }

  public void startTransaction(TransactionRequest aTransactionRequest, TransactionCallbacks callbacks) {
    Logger.debug("startTransaction() called with: request=[%s]", aTransactionRequest);
    // The listener is replaced on every call, even before initialization, so the "not initialized"
    // error reaches these callbacks.
    transactionListener = new TransactionListener(callbacks, MarshallerFactory.getInstance().getCallbackExecutor());
    if (!initialized) {
      checkInitialized();
      return;
    }
    // The previous session is not reset first; its fields are overwritten only where this path
    // sets them.
    transactionRequest = aTransactionRequest;
    transactionAmount = getTransactionTotal();
    // The request's flag holds until the cardholder answers REQUEST_PROCEED_HOST_PROCESSING or
    // resetFields clears it.
    networkUnavailable = transactionRequest.isNetworkUnavailable();
    // A null transaction type throws NullPointerException, and a type the switch does not list
    // does nothing.
    switch (aTransactionRequest.getTransactionType()) {
      case FORCED_AUTH:
        performForcedAuth(transactionRequest);
        break;
      case AUTH:
        performAuthorization(transactionRequest);
        break;
      case SALE:
        performSale(transactionRequest);
        break;
      case REFUND:
        performRefund();
        break;
      case PARTIAL_REFUND:
        performPartialRefund();
        break;
      case CAPTURE:
        performCapture(transactionRequest);
        break;
      case TIP_ADJUST:
        performTipAdjust(transactionRequest);
        break;
      case VOID:
        performVoidTransaction(transactionRequest);
        break;
      case BATCH_CLOSE:
        performCloseBatch(transactionRequest);
        break;
      case VERIFY:
        performVerify(transactionRequest);
        break;
      case TOKENIZE:
        performTokenizeCard(transactionRequest);
        break;
    }
  }

  private void runAsync(Runnable runnable) {
    // Terminal, gateway and database work runs on the worker executor. App callbacks go through
    // the callback executor given to each listener wrapper.
    callbackMarshaller.getWorkerExecutor().execute(runnable);
  }

  /**
   * A null total, or no request at all, gives 0.
   */
  private long getTransactionTotal() {
    Logger.debug("getTransactionTotal() called.");
    long amount = 0;

    if (transactionRequest != null) {
      if (transactionRequest.getTotal() != null) {
        amount = transactionRequest.getTotal();
      } else {
        Logger.warn("Transaction total is null. Returning 0");
      }
    } else {
      Logger.warn("mTransactionRequest is null");
    }

    return amount;
  }

  private GatewayAction getGatewayProcessingAction() {
    Logger.debug("getGatewayProcessingAction() called.");
    GatewayAction gatewayAction = null;

    if (transactionRequest == null) {
      Logger.debug("Transaction request is null.");
      return null;
    } else if (transactionRequest.getTransactionType() == null) {
      if (transactionListener != null) {
        transactionListener.onError(new ErrorMessage() {
          @Override
          public String getMessage() {
            return "Transaction request is missing a transaction type.";
          }
        });
      }
      return null;
    }

    // BATCH_CLOSE has no case, so a card read during a batch close reports the unsupported-type
    // error and returns null.
    switch (transactionRequest.getTransactionType()) {
      case FORCED_AUTH:
        gatewayAction = GatewayAction.FORCE_AUTH;
        break;
      case CAPTURE:
        gatewayAction = GatewayAction.CAPTURE;
        break;
      case VOID:
        gatewayAction = GatewayAction.VOID;
        break;
      case REFUND:
        gatewayAction = GatewayAction.REFUND;
        break;
      case SALE:
        gatewayAction = GatewayAction.SALE;
        break;
      case AUTH:
        gatewayAction = GatewayAction.AUTH;
        break;
      case PARTIAL_REFUND:
        gatewayAction = GatewayAction.PARTIAL_REFUND;
        break;
      case TIP_ADJUST:
        gatewayAction = GatewayAction.TIP_ADJUST;
        break;
      case VERIFY:
        gatewayAction = GatewayAction.VERIFY;
        break;
      case TOKENIZE:
        gatewayAction = GatewayAction.TOKENIZE_CARD;
        break;
      default:
        if (transactionListener != null) {
          transactionListener.onError(new ErrorMessage() {
            @Override
            public String getMessage() {
              return "Unsupported transaction type for host processing [" + transactionRequest.getTransactionType() + "]";
            }
          });
        }
    }

    return gatewayAction;
  }

  /**
   * PURCHASE_ORDER_NUMBER is always requested, and American Express adds four more fields. That
   * gives 5 fields for Amex and 1 for Visa or Mastercard. It needs a non-null gatewayResponse,
   * which isTransactionAdjustmentRequired has checked before this is reached.
   */
  private CommercialField[] getNecessaryCommercialFieldsToRequest() {
    Logger.debug("getNecessaryCommercialFieldsToRequest() called");
    List<CommercialField> necessaryFields = new ArrayList<>();

    necessaryFields.add(CommercialField.PURCHASE_ORDER_NUMBER);

    // Only CardBrand.AmericanExpress adds fields beyond the purchase order number.
    if (CardBrand.AmericanExpress == gatewayResponse.getCardType()) {
      necessaryFields.add(CommercialField.SUPPLIER_REF_NUMBER);
      necessaryFields.add(CommercialField.CUSTOMER_REF_ID);
      necessaryFields.add(CommercialField.SHIP_TO_ZIP);
      necessaryFields.add(CommercialField.CHARGE_DESCRIPTOR);
    }

    CommercialField[] fields = necessaryFields.toArray(new CommercialField[necessaryFields.size()]);
    Logger.debug("getNecessaryCommercialFieldsToRequest() return called with fields: [%s]", Arrays.toString(fields));
    return fields;
  }

  /**
   * False when no SAF manager exists. It reads initialGatewayRequest, which every caller of
   * storeTransactionOffline sets first.
   */
  private boolean isCurrentActionSupportedOffline() {
    if (safManager != null) {
      // An action is supported offline only when the SAF store lists it.
      for (GatewayAction action : safManager.getSupportedActions()) {
        if (initialGatewayRequest.getContext() == action) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Stores a swiped transaction in the SAF database and reports it as an SAF response.
   *
   * @param request
   */
  private void storeTransactionOffline(final TransactionRequest2 request) {
    Logger.debug("storeTransactionOffline() called with gatewayRequest->%s", request);
    // Card data that is present and not swiped is refused. Token requests carry no card data and
    // pass this check.
    if (request != null && request.getCardData() != null && request.getCardData().getCardDataSource() != CardDataSource.Swipe) {
      transactionListener.onError(new ErrorMessage() {
        @Override
        public String getMessage() {
          return "SAF not supported for CardDataSourceType=" + request.getCardData().getCardDataSource();
        }
      });
    } else if (safManager != null && request != null && isCurrentActionSupportedOffline()) {
      runAsync(new Runnable() {
        @Override public void run() {
          // The id returned by the store becomes the synthesized reply's host transaction id, so a
          // store returning 42 reports host id "42". The response is delivered with result SAF.
          long id = safManager.store(safManager.createSafTransaction(request));
          Logger.debug("Successfully stored transaction offline with transactionId=>%d", id);
          final GatewayResponse gatewayResponse = new GatewayResponse(request.getContext());
          gatewayResponse.setHostTransactionId(String.valueOf(id));
          if (request.getCardData() != null) {
            gatewayResponse.setCardholderName(request.getCardData().getCardholderName());
          }
          dispatchGatewayResponse2(gatewayResponse, true);
        }
      });
    } else {
      // Also reached when no SAF store exists or the action is not supported offline. The session
      // is not reset here.
      transactionListener.onError(new ErrorMessage() {
        @Override
        public String getMessage() {
          return "Invalid gateway operation specified.";
        }
      });
    }
  }

  /**
   * An adjustment is needed only when all of these hold: the stored reply has a card type, the
   * action is SALE or AUTH, the sale or auth was not made with a token, and the commercial type is
   * BUSINESS, CORPORATE or PURCHASE. The brand must also be Visa, MasterCard or AmericanExpress.
   * For example, a CORPORATE SALE on MasterCard gives true, and the same sale on any other brand
   * gives false.
   */
  private boolean isTransactionAdjustmentRequired() {
    Logger.debug("isTransactionAdjustmentRequired() called.");
    boolean isTransactionAdjustmentRequired = false;

    if (gatewayResponse == null) {
      Logger.warn("Gateway response is null. Not able to request specific card type commercial fields.");
      return false;
    } else if (gatewayResponse.getCardType() == null) {
      Logger.warn("cardType is null. Unable to request commercial fields.");
      return false;
    }

    if (initialGatewayRequest != null) {
      // Sales and authorizations made with a token are not adjusted.
      if (initialGatewayRequest.getToken() != null &&
              (GatewayAction.SALE == gatewayResponse.getGatewayAction() || GatewayAction.AUTH == gatewayResponse.getGatewayAction())) {
        return false;
      }
    } else {
      Logger.warn("Initial gateway request is null.");
    }

    if ((GatewayAction.SALE == gatewayResponse.getGatewayAction() || GatewayAction.AUTH == gatewayResponse.getGatewayAction())
            && gatewayResponse.getCommercialCardType() != null && (CommercialCardType.BUSINESS == gatewayResponse.getCommercialCardType()
            || CommercialCardType.CORPORATE == gatewayResponse.getCommercialCardType() || CommercialCardType.PURCHASE == gatewayResponse.getCommercialCardType())) {
      if (isSupportedCardBrand(gatewayResponse.getCardType())) {
        isTransactionAdjustmentRequired = true;
      } else {
        Logger.warn("Commercial card: %s detected but no fields are requested according to requirements.", gatewayResponse.getCardType());
      }
    }

    Logger.debug("isTransactionAdjustmentRequired() called with return value: %s", isTransactionAdjustmentRequired);
    return isTransactionAdjustmentRequired;
  }

  /**
   * True only when both the gateway id and the POS reference are empty. A POS reference of "A1"
   * with no gateway id gives false.
   */
  private boolean isMissingReference() {
    boolean isMissing = TextUtils.isEmpty(transactionRequest.getGatewayTransactionId());
    return !TextUtils.isEmpty(transactionRequest.getPosReferenceNumber()) ? false : isMissing;
  }

  private void sendGatewayRequest(final TransactionRequest2.Builder builder) {
    Logger.debug("sendGatewayRequest() called");
    if (gatewayController != null) {
      runAsync(new Runnable() {
        @Override public void run() {
          responseInProgress.set(false);
          // Both refund variants record REFUND. lastGatewayAction is compared only against VOID,
          // so the two are treated alike.
          lastGatewayAction = GatewayAction.REFUND;
          initialGatewayRequest = builder.build();
          gatewayController.sendRequest(initialGatewayRequest);
        }
      });
    } else {
      reportGatewayUnavailable();
    }
  }

  private void reportCardReaderNotConnected() {
    if (transactionListener != null) {
      transactionListener.onError(new ErrorMessage() {
        @Override
        public String getMessage() {
          return "Card reader not connected.";
        }
      });
    }
  }

  private void reportGatewayUnavailable() {
    if (transactionListener != null) {
      transactionListener.onError(new ErrorMessage() {
        @Override
        public String getMessage() {
          return "Gateway controller is not available. The request cannot be processed.";
        }
      });
    }
  }

  private void reportTerminalUnavailable() {
    if (transactionListener != null) {
      transactionListener.onError(new ErrorMessage() {
        @Override
        public String getMessage() {
          return "Terminal controller is not available. The request cannot be processed.";
        }
      });
    }
  }

  private void sendTerminalRequest(final TerminalRequest request) {
    Logger.debug("sendTerminalRequest called with: request =[%s]", request);
    if (terminalController != null) {
      // A disconnected terminal reports an error and leaves the session as it is.
      if (terminalConnected) {
        runAsync(new Runnable() {
          @Override public void run() {
            terminalController.sendRequest(request);
          }
        });
      } else {
        reportCardReaderNotConnected();
      }
    } else {
      reportTerminalUnavailable();
    }
  }

  private Receipt getReceipt(TransactionRequest transactionRequest, CardData cardData, GatewayResponse gatewayResponse) {
    Logger.debug("getReceipt() called with: transactionRequest=[%s], cardData=[%s], gatewayResponse=[%s]", transactionRequest, cardData, gatewayResponse);
    Receipt receipt = null;

    CardDataSource cardDataSource = cardData.getCardDataSource();
    // TapMsr counts as EMV here for receipts. The EMV receipt also reads initialGatewayRequest, so
    // it must still hold the session's request. An unknown card data source gives a null receipt.
    if (cardDataSource == CardDataSource.Insert || cardDataSource == CardDataSource.TapMsr || cardDataSource == CardDataSource.Tap) {
      receipt = ReceiptBuilder.buildEmvReceipt(transactionRequest, initialGatewayRequest, gatewayResponse, cardData);
    } else if (cardDataSource == CardDataSource.ManualKeyed || cardDataSource == CardDataSource.Swipe || cardDataSource == CardDataSource.FallbackSwipe) {
      receipt = ReceiptBuilder.buildSwipeReceipt(transactionRequest, gatewayResponse, cardData);
    } else {
      Logger.warn("Unable to build receipt for: CardDataSourceType=[%s]", cardDataSource);
    }

    return receipt;
  }

  /**
   * Only these three brands get commercial card fields requested.
   */
  private boolean isSupportedCardBrand(CardBrand cardBrand) {
    return CardBrand.Visa == cardBrand || CardBrand.MasterCard == cardBrand || CardBrand.AmericanExpress == cardBrand;
  }

  /**
   * A null action gives null. VERIFY and TRANSACTION_ADJUSTMENT have no case and also give null,
   * so recordResponseMaps skips their replies.
   */
  private TransactionType convertToTransactionType(GatewayAction gatewayAction) {
    if (gatewayAction == null) return null;
    TransactionType transactionType = null;

    switch (gatewayAction) {
      case SALE:
        transactionType = TransactionType.SALE;
        break;
      case AUTH:
        transactionType = TransactionType.AUTH;
        break;
      case PARTIAL_REFUND:
        transactionType = TransactionType.PARTIAL_REFUND;
        break;
      case REFUND:
        transactionType = TransactionType.REFUND;
        break;
      case TIP_ADJUST:
        transactionType = TransactionType.TIP_ADJUST;
        break;
      case VOID:
        transactionType = TransactionType.VOID;
        break;
      case FORCE_AUTH:
        transactionType = TransactionType.FORCED_AUTH;
        break;
      case CAPTURE:
        transactionType = TransactionType.CAPTURE;
        break;
      case BATCH_CLOSE:
        transactionType = TransactionType.BATCH_CLOSE;
        break;
      case TOKENIZE_CARD:
        transactionType = TransactionType.TOKENIZE;
        break;
    }

    return transactionType;
  }

  /**
   * Without a terminal type, the first factory that lists the gateway type is used. With one, the
   * factory must list both the gateway type and the terminal type. When no factory matches,
   * TransactionException is thrown.
   */
  private void initGatewayController(PaymentGatewayConfiguration configuration, TerminalConfiguration terminalConfiguration) throws TransactionException {
    GatewayListener listener = new GatewayListener();
    if (FactoryRegistry.GATEWAY_CONTROLLER_FACTORIES.length > 0) {
      if (terminalConfiguration == null || terminalConfiguration.getTerminalType() == null) {
        for (GatewayControllerFactory factory : FactoryRegistry.GATEWAY_CONTROLLER_FACTORIES) {
          GatewayType[] gatewayTypes = factory.getSupportedGatewayTypes();
          if (gatewayTypes != null) {
            for (GatewayType type : gatewayTypes) {
              if (type == configuration.getGatewayType()) {
                gatewayController = factory.create(configuration, listener);
                return;
              }
            }
          }
        }
      } else {
        for (GatewayControllerFactory factory : FactoryRegistry.GATEWAY_CONTROLLER_FACTORIES) {
          GatewayType[] gatewayTypes = factory.getSupportedGatewayTypes();
          if (gatewayTypes != null) {
            for (GatewayType type : gatewayTypes) {
              if (type == configuration.getGatewayType()) {
                TerminalType[] terminalTypes = factory.getSupportedTerminalTypes();
                if (terminalTypes != null) {
                  for (TerminalType terminalType : terminalTypes) {
                    if (terminalType == terminalConfiguration.getTerminalType()) {
                      gatewayController = factory.create(configuration, listener);
                      return;
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
    throw new TransactionException("initGatewayController() :: No gateway controller factories are provided.");
  }

  /**
   * Initializes the TransactionManager and its components.
   *
   * @param context   the context whose application context is kept
   * @param tc        the terminal configuration if using a terminal
   * @param tcfg      the transaction configuration
   * @param gc        the gateway configuration
   */
  public void initialize(final Context context, final TerminalConfiguration tc, final TransactionConfiguration tcfg, final PaymentGatewayConfiguration gc)
          throws TransactionException {
    Logger.debug("initialize() called with: terminalConfig = [%s], transactionConfig = [%s]", tc, tcfg);
    transactionConfiguration = tcfg;
    terminalConfiguration = tc;
    gatewayConfiguration = gc;
    // The application context is kept, which lives as long as the process.
    this.context = context.getApplicationContext();
    terminalFactories = FactoryRegistry.TERMINAL_CONTROLLER_FACTORIES;
    // A gateway mismatch throws here, before initialized is set. The configuration fields above
    // have already been replaced by then.
    initGatewayController(gc, tc);

    // A connected terminal keeps its existing controller; a new controller is created only while
    // disconnected.
    if (terminalConfiguration != null && !isTerminalConnected()) {
      initTerminalController(this.context, terminalConfiguration);
    }
    initialized = true;
  }

  public void initializeWithSaf(final Context context, final TerminalConfiguration tc, final TransactionConfiguration tcfg,
                                final PaymentGatewayConfiguration gc, final GatewayOptions safConfig) throws TransactionException {
    // The SAF manager is set up before initialize so it exists before any transaction runs.
    // safEnabled follows the settings even when no factory matches and safManager stays null.
    configureSafManager(safConfig);
    initialize(context, tc, tcfg, gc);
  }

  private void configureSafManager(GatewayOptions safConfig) {
    // SAF is enabled by the purge setting alone, whether or not a factory below matches.
    safEnabled = safConfig.getPurgeConfig().isEnabled();
    if (FactoryRegistry.SAF_MANAGER_FACTORIES.length > 0) {
      // The first factory listing the configured gateway type creates the SAF store. With no match
      // safManager keeps its previous value.
      for (SafGatewayFactory factory : FactoryRegistry.SAF_MANAGER_FACTORIES) {
        GatewayType[] gatewayTypes = factory.getSupportedGatewayTypes();
        if (gatewayTypes != null) {
          for (GatewayType type : gatewayTypes) {
            if (type == safConfig.getGatewayType()) {
              safManager = factory.create(safConfig);
              return;
            }
          }
        }
      }
    }
  }

  private void initTerminalController(Context context, final TerminalConfiguration tc) throws TransactionException {
    Logger.debug("initTerminalController()");
    if (terminalConfiguration == null) return;
    try {
      // A controller is created only when a factory lists both the terminal type and its
      // connection type. With no match no exception is raised, and terminalController keeps its
      // previous value.
      for (final TerminalControllerFactory factory : terminalFactories) {
        TerminalType[] terminalTypes = factory.getSupportedTerminalTypes();
        if (terminalTypes != null) {
          for (TerminalType terminalType : terminalTypes) {
            if (terminalType == tc.getTerminalType()) {
              ConnectionType[] connectionTypes = factory.getSupportedConnectionTypes(terminalType);
              if (connectionTypes != null) {
                for (ConnectionType connectionType : connectionTypes) {
                  if (connectionType == tc.getConnectionType()) {
                    terminalController = factory.create(context, tc, transactionConfiguration, new TerminalListener());
                    return;
                  }
                }
              }
            }
          }
        }
      }
    } catch (Exception e) {
      // Exceptions from the factories, including runtime ones, reach callers of initialize wrapped
      // in TransactionException.
      throw new TransactionException(e, "Error while initializing Terminal Controller.");
    }
  }

  public boolean isTerminalConnected() {
    // Reflects the last connect or disconnect event; a connection error alone does not clear it.
    return terminalConnected;
  }

}

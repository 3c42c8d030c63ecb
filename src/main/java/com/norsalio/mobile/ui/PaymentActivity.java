/*
 * Runs one card payment on screen. It picks a reader setup from the stored terminal type, connects
 * through the payment controller, and on connection starts either a tokenize request or an auth
 * request without card data. It then answers the controller's cardholder prompts: application
 * choice, final amount confirmation and whether to proceed to host processing. When a transaction
 * completes, it routes the response to the Process step with a result bundle and records the sale.
 * The callbacks share the controller, the current handler, the kept auth and capture responses,
 * the storedCardPayment and fromStoreCardFlow flags, and the transaction in
 * CurrentTransactionHolder. A capture needs the auth response kept from an earlier auth
 * completion, so connect, auth and capture have to run in that order.
 */
package com.norsalio.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.norsalio.mobile.R;
import com.norsalio.mobile.TSYSApplication;
import com.norsalio.mobile.services.os.PendingProcessService;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.ManualCardData;
import com.norsalio.sdk.transaction.enums.CardDataSource;
import com.norsalio.sdk.transaction.models.Receipt;
import com.norsalio.sdk.transaction.utils.LogHelper;
import com.norvivan.payments.library.domain.CardholderInteractionRequest;
import com.norvivan.payments.library.domain.CardholderInteractionResult;
import com.norvivan.payments.library.domain.TerminalInfo;
import com.norvivan.payments.library.domain.TransactionRequest;
import com.norvivan.payments.library.domain.TransactionResponse;

import java.util.Arrays;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import account.Region;
import devices.TerminalModel;
import types.CardholderInteractionResultType;
import types.TransactionResult;
import types.TransactionStatus2;
import types.TransactionType;
import errors.ErrorMessage;
import app.payment.FirmwareUpdateDialog;
import flow.CardEntryMode;
import flow.PaymentStep;
import processing.ProcessMode;
import callbacks.TransactionCallbacks;
import payment.OfflineCard;
import payment.Receipt2;
import payment.TransactionData2;
import controller.PaymentController;
import terminal.TerminalConnectionCallbacks;
import app.ui.AlertDialogFragment;
import app.ui.ProgressDialogFragment;
import app.payment.util.CardReadStatusText;
import app.payment.util.CardTypeMapper;
import app.payment.util.CurrentTransactionHolder;
import app.payment.util.TransactionFactory;
import app.payment.util.TransactionRecorder;
import app.payment.util.TransactionRequests;
import app.payment.util.PaymentUtils;

/**
 * This activity is responsible for driving the EMV transaction
 */
public class PaymentActivity extends PaymentFlowActivity {
    /**
     * Both inner handler classes use this tag through getLogTag, so their log lines are filed
     * under the activity.
     */
    private static final String TAG = PaymentActivity.class.getCanonicalName();

    // Keeps the current authorization response for later use
    private TransactionResponse authResponse;

    // Keeps the current capture response for later use
    private TransactionResponse captureResponse;

    // Callback handles for different parts of the flow
    private TransactionCallbackHandler responseHandler;
    /**
     * Holds only the task from the latest startTimeoutTimer call. An earlier task is cancelled
     * before it is replaced.
     */
    private TimerTask timeoutTask;
    /**
     * A new Timer is built on each startTimeoutTimer call because a java.util.Timer cannot
     * schedule again once it has been cancelled. cancelTimeoutTimer nulls this field, so a later
     * cancel does nothing.
     */
    private Timer timeoutTimer;

    // Dialogs
    AlertDialogFragment selectionDialog;

    @Override
    protected void onPermissionsGranted() {
        // The log text names the audio callback although this override handles the generic
        // permission grant.
        LogHelper.write(TAG, "onAudioPermissionsGranted() called");
        // The audio reader can be used now; the payment method step reads this flag.
        TSYSApplication.getInstance().setReady(true);
        // setupAudioReader releases any existing manager before building and connecting a new one,
        // so a repeated grant does not leave two managers.
        setupAudioReader();
    }

    @Override
    protected void startTerminalFlow(int terminalType) {
        LogHelper.write(TAG, "setupTransactionTransactionManager() :: " + terminalType);
        // Types 0 and 1 only ask for audio permission here; the manager and reader are set up in
        // setupAudioReader. Types 2 and 3 connect at once, but only if permissions are held and
        // both the reader name and the address are stored. Any other value, or a missing Bluetooth
        // setting, leaves no manager created and nothing connecting.
        switch (terminalType) {
            case 0:
            case 1:
                requestAudioPermissions();
                break;
            case 2:
            case 3:
                // Check if permissions have already been granted
                if (hasBluetoothPermissions()) {
                    // Check that a Bluetooth reader has been configured
                    if (!TextUtils.isEmpty(PaymentUtils.getCurrentSettings().getBluetoothReaderName()) &&
                            !TextUtils.isEmpty(PaymentUtils.getCurrentSettings().getBluetoothReaderAddress())) {
                        // This must run before connectReader, because connectReader does nothing
                        // while paymentController is null.
                        initTransactionManager();
                        connectReader();
                    }
                }
                break;
            default:
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        LogHelper.write(TAG, "onActivityResult()");
        // Results other than RESULT_OK are ignored, so a cancelled sub-screen leaves the current
        // step as it is.
        if (resultCode == RESULT_OK) {
            PaymentStep nextStep = null;
            switch (requestCode) {
                case 123:
                case 125:
                case 601:
                    if (data != null) {
                        if (data.getBooleanExtra("paying_by_tokenized_card", false)) {
                            // The flag is set only to true here and is cleared again in
                            // connectReader. While it is set, a transaction or connection error
                            // does not send the user back to the payment method step.
                            fromStoreCardFlow = true;
                        }
                        readIntentExtras(data);
                    }
                    break;
                case 124:
                    // The returned intent is launched as the next screen and this activity
                    // finishes.
                    startActivity(data);
                    finish();
                    break;
                case 100:
                    // Update current reader type
                    terminalType = PaymentUtils.getCurrentSettings().getDefaultReader();
                    showPaymentStep(PaymentStep.PaymentMethod, bundleTerminalState(null));

                    // Only non-Bluetooth types restart the flow here. Types 2 and 3 stay on the
                    // payment method step without connecting.
                    if (terminalType != 2 && terminalType != 3) {
                        startTerminalFlow(terminalType);
                    }
                    break;
                case 500:
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("tip_entered", true);
                    showPaymentStep(PaymentStep.Process, bundle);
                    break;
                case 501:
                    PaymentStep step = null;
                    if (data != null && data.hasExtra("payment_step")) {
                        step = (PaymentStep) data.getSerializableExtra("payment_step");
                    }
                    if (step == null) {
                        step = PaymentStep.Complete;
                    }
                    nextStep = step;
                    break;
                case 602:
                    // The step variable declared in case 501 is still in scope here because a
                    // switch body is one block, so it is reset to null before use.
                    step = null;
                    if (data != null) {
                        // This result carries back the stored payment method sent by
                        // handleSalesRepSwipeComplete, which may have been changed by the screen
                        // it opened.
                        if (data.hasExtra("stored_payment_method_data")) {
                            storedPaymentMethod = data.getParcelableExtra("stored_payment_method_data");
                        }
                        if (data.hasExtra("payment_step")) {
                            step = (PaymentStep) data.getSerializableExtra("payment_step");
                        }
                    }
                    // If the result carries no step, the flow goes to Complete, the same fallback
                    // as case 501.
                    if (step == null) {
                        step = PaymentStep.Complete;
                    }
                    nextStep = step;
                    break;
                default:
                    break;
            }

            if (nextStep != null) {
                // Continue the flow
                showPaymentStep(nextStep, ensureBundle(null));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.write(TAG, "onCreate()");

        // The order matters here: terminalType and the controller must be set before
        // resumePaymentMethod, which reads both to choose between a full terminal flow and a plain
        // reconnect.
        inflateContent(R.layout.activity_payment);

        terminalType = PaymentUtils.getCurrentSettings().getDefaultReader();

        cancelButton = (Button) findViewById(R.id.button_exit);
        // If the factory still holds a manager from earlier, resumePaymentMethod reconnects it
        // instead of building a new one.
        paymentController = TransactionFactory.getTransactionManager();
        createCallbacks();
        resumePaymentMethod();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // The step is forced back to payment method and the callbacks are rebuilt.
        // restorePaymentStep still runs first in resumePaymentMethod, so the step it leaves
        // decides whether the reader is set up.
        paymentStep = PaymentStep.PaymentMethod;
        createCallbacks();
        resumePaymentMethod();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping the timer here keeps a pending connection timeout from opening its dialog after
        // the activity is no longer visible.
        cancelTimeoutTimer();
    }

    /**
     * Creates callbacks for transaction events raised by the system (as opposed to the TransactionCallbackHandler)
     */
    private void createCallbacks() {
        // Replaces the presenter that the payment steps call into. Each on... request below either
        // continues the controller's pending cardholder interaction or starts a new transaction
        // with a fresh handler.
        paymentPresenter = new PaymentController() {
            private final String logTag = PaymentController.class.getName();

            @Override
            public void onRequestProcessMsrAuth(Map<String, Object> params, boolean isNetworkAvailable) {
                LogHelper.write(logTag, "onRequestProcessMsrAuth() called");
                // This is cleared so that processTransactionResponse records a declined swipe
                // itself and handleCaptureTransactionComplete does not show a second result.
                storedCardPayment = false;
                showProgressByResource(R.string.status_processing);
                continueMsrTransaction(params, isNetworkAvailable);
            }

            @Override
            public void onRequestProcessCapture(Map<String, Object> params) {
                LogHelper.write(logTag, "onRequestProcessCapture() called");
                if (paymentController != null) {
                    TransactionData2 currentTransaction = CurrentTransactionHolder.get();
                    if (currentTransaction != null) {
                        // The capture is built from the auth response kept by
                        // handleAuthTransactionComplete, so it only makes sense after an auth has
                        // completed on this activity. The outcome arrives at the current
                        // responseHandler.
                        paymentController.startTransaction(TransactionRequests.buildCaptureRequest(currentTransaction, authResponse), responseHandler);
                    } else {
                        LogHelper.write(getLogTag(), "Cannot perform capture. Transaction data is null");
                    }
                } else {
                    LogHelper.write(getLogTag(), "Cannot perform capture. mTransactionManager is null");
                }
            }

            @Override
            public void onCardEntryModeSet(CardEntryMode cardEntryMode) {
                // Stored card, manual and text invoice entry set fromStoreCardFlow. Every other
                // mode clears it, so the error handlers return to the payment method step only for
                // reader-based entry.
                switch (cardEntryMode) {
                    case STORED_CARD:
                    case MANUAL:
                    case TEXT_INVOICE:
                        fromStoreCardFlow = true;
                        break;
                    default:
                        fromStoreCardFlow = false;
                        break;
                }
            }

            @Override
            public void onRequestStartStackRoot() {
                startStackRoot(false, true);
            }

            @Override
            public void onRequestProcessManualEntryAuth(ManualCardData cardData) {
                LogHelper.write(logTag, "onRequestProcessManualEntryAuth() called with cardData->%s", cardData);
                storedCardPayment = false;
                showProgressByResource(R.string.status_processing);
                // Manual entry can arrive with no reader connected, so a manager is built on
                // demand with a terminal configuration created from null.
                if (paymentController == null) {
                   paymentController = TransactionFactory.initTransactionManager(PaymentActivity.this,
                            TransactionFactory.createTransactionConfiguration(),
                            TransactionFactory.createTerminalConfiguration(null),
                            TransactionFactory.createGatewayConfiguration(false),
                            TransactionFactory.createGatewayOptions());
                }
                TransactionData2 transactionData = CurrentTransactionHolder.get();
                // A new handler is made for each manual auth, so callbacks reach the current
                // handler instance.
                responseHandler = new TransactionCallbackHandler();
                if (transactionData != null) {
                    // The typed card details and the current time go into the shared transaction
                    // before the auth request is built from it.
                    transactionData.setMaskedPan(cardData.getCardNumber());
                    transactionData.setExpirationDate(cardData.getExpirationDate());
                    transactionData.setCardName(cardData.getName());
                    transactionData.setTransactionTime(System.currentTimeMillis());
                    transactionData.setPostalCode(cardData.getZipCode());
                }
                paymentController.startTransaction(TransactionRequests.buildAuthRequest(transactionData), responseHandler);
            }

            @Override
            public void onRequestPaymentStep(PaymentStep newStep, Bundle params) {
                // The step is stored before it is shown, so a later restore or resume works from
                // this step.
                paymentStep = newStep;
                showPaymentStep(newStep, params);
            }

            @Override
            public void onRequestContinueEmvTransaction(Map<String, Object> params) {
                LogHelper.write(logTag, "onRequestContinueEmvTransaction() called");
                // Only type 2 gets a cancellable progress dialog. Cancelling it calls
                // skipHostProcessing.
                if (terminalType == 2) {
                    showProgressForResource(R.string.status_processing, new ProgressDialogFragment.CancelListener() {
                        @Override
                        public void onCancel() {
                            skipHostProcessing();
                        }
                    });
                } else {
                    showProgressByResource(R.string.status_processing);
                }
                // The progress dialog is shown before the controller is answered, so it covers the
                // host processing time.
                continueEmvTransaction(params);
            }

            @Override
            public void onRequestSetTitle(String title) {
                setTitleText(title);
            }

            @Override
            public void onRequestProcessStoreCard(boolean isNetworkAvailable) {
                LogHelper.write(logTag, "onRequestProcessStoreCard() called");

                // Unlike the other process requests, this one shows no progress dialog itself.
                continueStoredCardTransaction(isNetworkAvailable);
            }

            @Override
            public void onRequestReleaseReader() {
                LogHelper.write(logTag, "onRequestReleaseReader()");
                releaseTransactionManager();
            }

            @Override
            public void onRequestProcessWithStoredCard(final boolean isNetworkAvailable) {
                LogHelper.write(logTag, "onRequestProcessWithStoredCard()");
                // Set before the capture starts. It makes handleCaptureTransactionComplete show
                // the result, and it keeps processTransactionResponse from recording the sale a
                // second time.
                storedCardPayment = true;

                showProgressByResource(R.string.status_processing);

                // The old manager is released first, and the new one is built with a null terminal
                // configuration, unlike initTransactionManager.
                TransactionFactory.releaseTransactionManager();

                paymentController = TransactionFactory.initTransactionManager(PaymentActivity.this,
                        TransactionFactory.createTransactionConfiguration(),
                        null,
                        TransactionFactory.createGatewayConfiguration(false),
                        TransactionFactory.createGatewayOptions());

                responseHandler = new TransactionCallbackHandler();
                TransactionData2 currentTransaction = CurrentTransactionHolder.get();
                if (currentTransaction != null) {
                    TransactionRequest captureRequest = TransactionRequests.buildTokenCaptureRequest(currentTransaction);
                    // The request flag is the inverse of the argument. For example,
                    // isNetworkAvailable false gives setNetworkUnavailable(true).
                    captureRequest.setNetworkUnavailable(!isNetworkAvailable);
                    paymentController.startTransaction(captureRequest, responseHandler);
                } else {
                    LogHelper.write(getLogTag(), "Unable to start transaction. Transaction data is null.");
                }
            }
        };
    }

    /**
     * Static, so the inner classes and the static helpers can log under the activity tag.
     */
    static String getLogTag() {
        return TAG;
    }

    /**
     * Release the transaction manager
     */
    private void releaseTransactionManager() {
        // Clears everything that ties the activity to a reader session. It stops the timeout,
        // drops the handler so connectReader creates a new one, and releases the factory's
        // manager. With paymentController null, the next resumePaymentMethod runs the full
        // terminal flow again.
        LogHelper.write(TAG, "releaseTransactionManager() called");
        cancelTimeoutTimer();

        responseHandler = null;
        TransactionFactory.releaseTransactionManager();
        paymentController = null;
    }

    private void handleCardholderInteraction(CardholderInteractionRequest interactionRequest) {
        LogHelper.write(TAG, "handleCardholderInteractionRequest() called with request=>%s", interactionRequest);
        // Only the three listed interaction types are handled; any other type is logged and gets
        // no answer.
        switch (interactionRequest.getCardholderInteractionType()) {
            case REQUEST_PROCEED_HOST_PROCESSING:
                handleRequestToProceedToHostProcessing(interactionRequest);
                break;
            case FINAL_AMOUNT_CONFIRMATION:
                handleRequestFinalAmountConfirmation(interactionRequest);
                break;
            case EMV_APPLICATION_SELECTION:
                handleRequestEmvApplicationSelection(interactionRequest);
                break;
        }
    }

    private void handleSalesRepSwipeComplete() {
        LogHelper.write(TAG, "handleSalesRepSwipeComplete() called");

        if (CurrentTransactionHolder.get() != null) {
            // The transaction type is set to 1 before the sub-screen opens, the same value
            // handleMerchantSwipeComplete uses.
            CurrentTransactionHolder.get().setTransactionType(1);
        }

        Intent intent = new Intent(this, SwipeZipCodeActivity.class);
        intent.putExtra("from_sales_rep_store_card_flow", true);
        // The activity's own launch extras are copied, so the sub-screen sees the same payment
        // inputs.
        Bundle existingBundle = getIntent().getExtras();
        if (existingBundle != null) {
            intent.putExtras(existingBundle);
        }
        if (storedPaymentMethod == null) {
            // With no stored method yet, a new OfflineCard is created whose pan holds the active
            // event id. continueStoredCardTransaction later sends that pan as the invoice number.
            // The sub-screen returns it with request code 602.
            storedPaymentMethod = new OfflineCard();
            storedPaymentMethod.setPan(PaymentUtils.getActiveEventId());
        }
        intent.putExtra("stored_payment_method_data", storedPaymentMethod);
        startActivityForResult(intent, 602);
    }

    private void handleMerchantSwipeComplete() {
        LogHelper.write(TAG, "handleMerchantSwipeComplete()");
        // Sends an analytics event through the application instance before the swipe is processed.
        Receipt2 tapEvent = new Receipt2("ProcessPayment", "ProcessingSwipedCard", "CardSwiped");
        TSYSApplication.getInstance().trackEvent(tapEvent);

        TransactionData2 currentTransaction = CurrentTransactionHolder.get();
        if (currentTransaction != null) {
            currentTransaction.setTransactionType(1);
            // Tax and amount come from the launch intent and default to 0 when it lacks them.
            currentTransaction.setTax(getIntent().getLongExtra("tax", 0));
            currentTransaction.setAmount(getIntent().getLongExtra("amount", 0));
        }

        // A null bundle is passed, so the Process step gets no extra flags here.
        showPaymentStep(PaymentStep.Process, null);
    }

    private void skipHostProcessing() {
        // Intentionally left empty
    }

    private void handleRequestEmvApplicationSelection(CardholderInteractionRequest interactionRequest) {
        LogHelper.write(TAG, "handleRequestEmvApplicationSelection() called with request=>%s", interactionRequest);
        // The list follows the order of the supported applications array, because Arrays.asList
        // keeps order. The tapped position is sent back as the selected AID index, so both rely on
        // that same order.
        showListDialogWithMessage(R.string.label_select_application, R.string.label_emv_credit_only, Arrays.asList(interactionRequest.getSupportedApplications()), new AlertDialogFragment.AlertDialogBuilder.ItemSelectedListener() {
            @Override
            public void onItemSelected(int position, String name) {
                // If the manager was released while the list was open, the selection is dropped
                // and no progress is shown.
                if (paymentController != null) {
                    CardholderInteractionResult r = new CardholderInteractionResult(CardholderInteractionResultType.EMV_APPLICATION_SELECTION);
                    r.setSelectedAidIndex(position);
                    paymentController.sendCardholderInteractionResult(r);
                    showProgressByResource(R.string.emv_device_busy_processing);
                }
            }
        });
    }

    private void handleRequestFinalAmountConfirmation(CardholderInteractionRequest interactionRequest) {
        LogHelper.write(TAG, "handleRequestFinalAmountConfirmation() called with request=>%s", interactionRequest);
        // The final amount comes from the reader's request, not from the launch intent, so the
        // user confirms what the card session will charge.
        String confirmAmountText = PaymentUtils.formatAmount(this, interactionRequest.getFinalTransactionAmount().longValue(), true, true);

        String confirmAmountText2 = String.format(getString(R.string.confirm_amount_format), confirmAmountText);

        // Kept in a field so that handleConfirmAmount can dismiss it when either button is
        // tapped.
        selectionDialog = new AlertDialogFragment.AlertDialogBuilder(this)
                .setTitle(R.string.label_confirm_amount_dialog)
                .setMessage(confirmAmountText2)
                .setPositiveButton(R.string.OK, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Both buttons go through the static dispatcher into handleConfirmAmount,
                        // with true for OK and false for cancel.
                        dispatchConfirmAmount(PaymentActivity.this, true);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dispatchConfirmAmount(PaymentActivity.this, false);
                    }
                })
                .show(getSupportFragmentManager());
    }

    private void handleConfirmAmount(boolean confirm) {
        LogHelper.write(TAG, "handleConfirmAmount() called with confirm=>%s", confirm);
        // The dialog is dismissed before the answer is sent. If paymentController has been
        // released, the answer is dropped.
        if (selectionDialog != null) {
            selectionDialog.dismiss();
        }
        if (paymentController != null) {
            CardholderInteractionResult result = new CardholderInteractionResult(CardholderInteractionResultType.FINAL_AMOUNT_CONFIRMATION);
            result.setFinalAmountConfirmed(confirm);
            paymentController.sendCardholderInteractionResult(result);
        }
    }

    private void handleRequestToProceedToHostProcessing(CardholderInteractionRequest interactionRequest) {
        LogHelper.write(TAG, "handleRequestToProceedToHostProcessing() called with request=>%s", interactionRequest);
        // Master merchant accounts always go to the sales rep screen, whatever the card source.
        // For other accounts, a swipe or fallback swipe goes to handleMerchantSwipeComplete, and
        // any other source, such as a chip read, starts the EMV process.
        if (PaymentUtils.getAccountType() == Region.MASTER_MERCHANT) {
            handleSalesRepSwipeComplete();
        } else {
            if (interactionRequest.getCardDataSourceType() == CardDataSource.FallbackSwipe || interactionRequest.getCardDataSourceType() == CardDataSource.Swipe) {
                handleMerchantSwipeComplete();
            } else {
                startEmvProcess();
            }
        }
    }

    private void handleTransactionStatus(final TransactionStatus2 transactionStatus) {
        // Update the message
        terminalDisplayMessage = CardReadStatusText.getReaderStatusMessage(this, transactionStatus);

        if (transactionStatus != null) {
            // Only these reader states redraw the payment method step right away; other statuses
            // just change the text.
            switch (transactionStatus) {
                case WAITING_FOR_CARD:
                case CARD_READ:
                case BAD_READ:
                case INSERT_SWIPE_OR_TRY_ANOTHER_CARD:
                case ICC_SWIPED:
                case TECHNICAL_FALLBACK_INITIATED:
                case FALLBACK_INITIATED:
                    // Progress back to the payment step
                    showPaymentStep(PaymentStep.PaymentMethod, bundleTerminalState(null));
                    break;
            }
        }
    }

    private void resumePaymentMethod() {
        // Reader setup runs only when the restored step is the payment method step. A null
        // controller starts the full terminal flow, and an existing one is just reconnected.
        restorePaymentStep();
        if (paymentStep == PaymentStep.PaymentMethod) {
            if (paymentController == null) {
                startTerminalFlow(terminalType);
            } else {
                connectReader();
            }
        }
    }

    private void setupAudioReader() {
        LogHelper.write(TAG, "setupAudioReader() called");
        // Releasing first drops the old handler and manager, so the connect below uses a newly
        // built pair.
        releaseTransactionManager();
        initTransactionManager();
        connectReader();
    }

    private void connectReader() {
        // Nothing happens while paymentController is null, so callers must build the manager
        // first.
        if (paymentController != null) {
            // Cleared so that errors on this connection return to the payment method step with
            // their message.
            fromStoreCardFlow = false;

            // Only types 2 and 3 get the 60 second connection timeout.
            if (terminalType == 2 || terminalType == 3) {
                startTimeoutTimer();
            }

            // An existing handler is reused, so a reconnect keeps the handler that earlier
            // requests were started with.
            if (responseHandler == null) {
                responseHandler = new TransactionCallbackHandler();
            }

            terminalDisplayMessage = getString(R.string.emv_device_busy_connecting);
            showPaymentStep(PaymentStep.PaymentMethod, bundleTerminalState(null));
            // The connect result goes to a new TerminalConnectionHandler, which cancels the
            // timeout on success or error.
            paymentController.connect(new TerminalConnectionHandler());
        }
    }

    private void initTransactionManager() {
        // The terminal configuration comes from the current terminalType. This overwrites the
        // field without releasing the old manager, so callers that may already hold one, such as
        // setupAudioReader, release first.
        paymentController = TransactionFactory.initTransactionManager(this, TransactionFactory.createTransactionConfiguration(),
                TransactionFactory.createTerminalConfiguration(TransactionFactory.terminalTypeFromCode(terminalType)),
                TransactionFactory.createGatewayConfiguration(false), TransactionFactory.createGatewayOptions());
    }

    private void startTimeoutTimer() {
        // Cancelling first keeps at most one timeout pending. For example, a second connect
        // restarts the full 60000 ms, or 60 s, wait.
        cancelTimeoutTimer();
        timeoutTask = new TimerTask() {
            @Override
            public void run() {
                // When it fires, the task opens the Bluetooth connection timeout dialog through
                // the static dispatcher.
                dispatchTimeout(PaymentActivity.this);
            }
        };
        timeoutTimer = new Timer();
        timeoutTimer.schedule(timeoutTask, 60000);
    }

    private void cancelTimeoutTimer() {
        // TimerTask.cancel on a task that has already run or been cancelled just returns false, so
        // repeated calls are harmless.
        if (timeoutTask != null) {
            timeoutTask.cancel();
        }
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    private void showBluetoothConnectionTimeout() {
        showMessageDialog(getString(R.string.bluetooth_reader_connection_timeout), null);
    }

    private void showFirmwareUpdateDialog() {
        // The flag is set before the dialog is shown, so the check in onConnected does not prompt
        // again while the flag stays set.
        PaymentUtils.setTerminalUpdateShown(true);
        new FirmwareUpdateDialog().show(getFragmentManager(), FirmwareUpdateDialog.TAG);
    }

    private void continueStoredCardTransaction(boolean isNetworkAvailable) {
        // The network flag is inverted as in the other continue methods. With no stored method,
        // the additional data is sent empty.
        CardholderInteractionResult result = new CardholderInteractionResult(CardholderInteractionResultType.REQUEST_PROCEED_HOST_PROCESSING);
        result.setNetworkUnavailable(!isNetworkAvailable);
        CardholderInteractionResult.HostProcessingAdditionalData hostProcessingAdditionalData = new CardholderInteractionResult.HostProcessingAdditionalData();
        if (storedPaymentMethod != null) {
            hostProcessingAdditionalData.setInvoiceNumber(storedPaymentMethod.getPan());
            hostProcessingAdditionalData.setPostalCode(storedPaymentMethod.getCvv());
        }

        result.setHostProcessingAdditionalData(hostProcessingAdditionalData);

        paymentController.sendCardholderInteractionResult(result);
    }

    private void continueEmvTransaction(Map<String, Object> params) {
        LogHelper.write(TAG, "continueEmvTransaction() called");
        // Only the email and invoice keys are copied; a missing key leaves that field unset.
        // Unlike the swipe path, no confirmation or network flag is set.
        CardholderInteractionResult result = new CardholderInteractionResult(CardholderInteractionResultType.REQUEST_PROCEED_HOST_PROCESSING);
        CardholderInteractionResult.HostProcessingAdditionalData hostProcessingAdditionalData = new CardholderInteractionResult.HostProcessingAdditionalData();
        if (params.containsKey("email")) {
            hostProcessingAdditionalData.setEmail((String) params.get("email"));
        }
        if (params.containsKey("invoice")) {
            hostProcessingAdditionalData.setInvoiceNumber((String) params.get("invoice"));
        }

        result.setHostProcessingAdditionalData(hostProcessingAdditionalData);
        paymentController.sendCardholderInteractionResult(result);
    }

    private void continueMsrTransaction(Map<String, Object> params, boolean isNetworkAvailable) {
        LogHelper.write(TAG, "continueMsrTransaction() called");

        // Besides email and invoice, this passes the store card choice as the generate-token flag
        // and the signature file path when one is recorded. It also marks host processing as
        // confirmed and sets the inverted network flag, e.g. isNetworkAvailable true gives
        // setNetworkUnavailable(false).
        CardholderInteractionResult result = new CardholderInteractionResult(CardholderInteractionResultType.REQUEST_PROCEED_HOST_PROCESSING);
        CardholderInteractionResult.HostProcessingAdditionalData hostProcessingAdditionalData = new CardholderInteractionResult.HostProcessingAdditionalData();
        if (params.containsKey("email")) {
            hostProcessingAdditionalData.setEmail((String) params.get("email"));
        }
        if (params.containsKey("invoice")) {
            hostProcessingAdditionalData.setInvoiceNumber((String) params.get("invoice"));
        }
        if (params.containsKey("should_store_card")) {
            hostProcessingAdditionalData.setGenerateToken((Boolean) params.get("should_store_card"));
        }
        TransactionData2 currentTransaction = CurrentTransactionHolder.get();
        if (currentTransaction != null && !TextUtils.isEmpty(currentTransaction.getSignatureLocation())) {
            hostProcessingAdditionalData.setSignatureFileLocation(currentTransaction.getSignatureLocation());
        }
        result.setHostProcessingAdditionalData(hostProcessingAdditionalData);
        result.setContinueHostProcessingConfirmed(true);
        result.setNetworkUnavailable(!isNetworkAvailable);
        paymentController.sendCardholderInteractionResult(result);
    }

    /**
     * Handles events as they occur during a transaction
     */
    private class TransactionCallbackHandler implements TransactionCallbacks {
        /**
         * Named after the runtime class, so these log lines are separate from the activity's own
         * tag.
         */
        private final String logTag = this.getClass().getName();
        @Override
        public void onError(ErrorMessage error) {
            LogHelper.write(getLogTag(), "onError() called with error=>%s", error);

            // After an error the manager is gone, so a later resume or terminal flow builds a new
            // one. In the store card flow no step or dialog is shown, and the flag is reset so the
            // next error is shown.
            terminalDisplayMessage = error.getMessage();
            // The factory's manager is released and dropped, so the next start builds a new one.
            TransactionFactory.releaseTransactionManager();
            paymentController = null;
            terminalConnected = false;
            if (!fromStoreCardFlow) {
                showPaymentStep(PaymentStep.PaymentMethod, bundleTerminalState(null));
                showErrorMessage(error.getMessage());
            } else {
                fromStoreCardFlow = false;
            }
        }

        @Override
        public void onCardholderInteractionRequested(CardholderInteractionRequest request) {
            LogHelper.write(logTag, "onCardholderInteractionRequsted() called with request=>%s", request);
            // The request is answered later through sendCardholderInteractionResult from the step
            // or dialog that handles it.
            handleCardholderInteraction(request);
        }

        @Override
        public void onTransactionComplete(TransactionResponse response) {
            LogHelper.write(logTag, "onTransactionComplete() called with response=%s", response);
            // The progress dialog is dismissed for every response, including types that none of
            // the branches below handle.
            dismissProgressDialog();

            // SAF results end here, and no further step is shown. The stored payment is forwarded by
            // the service once the network is back (with auto-process on).
            if (response.getTransactionResult() == TransactionResult.SAF) {
                startService(new Intent(PaymentActivity.this, PendingProcessService.class)
                        .putExtra("process_mode", ProcessMode.BATCH_TRANSACTIONS));
                return;
            }

            // A cancelled auth tears down the session and goes back to the payment method step
            // with a message. Any other auth result is kept for a later capture and shown.
            if (response.getTransactionType() == TransactionType.AUTH) {
                if (response.getTransactionResult() == TransactionResult.CANCELLED) {
                    terminalDisplayMessage = "Transaction Cancelled";
                    releaseTransactionManager();
                    // Marked disconnected, because releaseTransactionManager above dropped the
                    // manager that held the connection.
                    terminalConnected = false;
                    showPaymentStep(PaymentStep.PaymentMethod, bundleTerminalState(null));
                    showErrorMessage("Transaction Cancelled");
                } else {
                    handleAuthTransactionComplete(response);
                }
            } else if (response.getTransactionType() == TransactionType.CAPTURE) {
                handleCaptureTransactionComplete(response);
            } else if (response.getTransactionType() == TransactionType.TOKENIZE) {
                handleTokenizeTransactionComplete(response);
            }
        }

        private void handleAuthTransactionComplete(TransactionResponse response) {
            LogHelper.write(logTag, "handleAuthTransactionComplete() called with response=.%s", response);
            // Kept in the activity field because onRequestProcessCapture builds the capture
            // request from it.
            authResponse = response;

            // Update transaction data from receipt
            if (authResponse.getReceipt() != null) {
                setTransactionDataFromReceipt(authResponse.getReceipt());
            }

            processTransactionResponse(authResponse);
        }

        private void handleCaptureTransactionComplete(TransactionResponse response) {
            LogHelper.write(logTag, "handleCaptureTransactionComplete() called");
            // Keep a reference to the final response
            captureResponse = response;

            // Only a stored card payment shows the result here. Other payments already showed
            // theirs when the auth completed, so for them this method only records the sale.
            if (storedCardPayment) {
                if (captureResponse.getReceipt() != null) {
                    setTransactionDataFromReceipt(captureResponse.getReceipt());
                } else if (CurrentTransactionHolder.get() != null) {
                    // A token capture has no card data, so no receipt: the host's ids and the
                    // payment's time are kept.
                    CurrentTransactionHolder.get().setAuthCode(captureResponse.getHostAuthCode());
                    CurrentTransactionHolder.get().setTransactionId(captureResponse.getHostTransactionId());
                    CurrentTransactionHolder.get().setTransactionTime(System.currentTimeMillis());
                }

                processTransactionResponse(captureResponse);
            }

            TransactionData2 transactionData = CurrentTransactionHolder.get();
            if (transactionData != null) {
                // Every capture completion records the sale with both the auth and the capture
                // response.
                TransactionRecorder.storeSaleTransaction(transactionData, authResponse, captureResponse, null);
            } else {
                LogHelper.write(logTag, "Unable to store transaction. Transaction data is missing. Transaction record will be available upon history sync.");
            }

            // The manager is released after each capture, so the next payment starts a new reader
            // session.
            releaseTransactionManager();
        }

        private void handleTokenizeTransactionComplete(TransactionResponse response) {
            LogHelper.write(getLogTag(), "handleTokenizeTransactionCompleete() called");
            dismissProgressDialog();
            // The bundle marks either cancelled or complete. Approved is true only for APPROVED;
            // for example, a declined tokenize gives complete true and approved false.
            Bundle bundle = new Bundle();
            bundle.putBoolean("from_payment_store_card_flow", true);
            if (response.getTransactionResult() == TransactionResult.CANCELLED) {
                bundle.putBoolean("is_transaction_cancelled", true);
            } else {
                bundle.putBoolean("is_transaction_complete", true);
            }
            bundle.putBoolean("is_transaction_approved", response.getTransactionResult() == TransactionResult.APPROVED);
            TransactionRecorder.storeApprovedCard(response, null);
            showPaymentStep(PaymentStep.Process, bundle);
        }

        @Override
        public void onStatusUpdate(TransactionStatus2 transactionStatus) {
            LogHelper.write(logTag, "onStatusUpdate() called with transactionStatus=%s", transactionStatus);

            // A null status is only logged, so the screen keeps its last message.
            if (transactionStatus != null) {
                handleTransactionStatus(transactionStatus);
            } else {
                LogHelper.write(logTag, "Warning: Transaction status is null");
            }
        }

        private void processTransactionResponse(TransactionResponse transactionResponse) {
            LogHelper.write(logTag, "processTransactionResponse() called");
            Bundle bundle = new Bundle();

            // Response codes are read only when the message map is present. Both maps are indexed
            // by this response's own type, e.g. AUTH for an auth response.
            if (transactionResponse.getResponseMap() != null) {
                Map<TransactionType, String> gatewayResponseMessages = transactionResponse.getResponseMap();
                Map<TransactionType, String> gatewayResponseCodes = transactionResponse.getResponseCodeMap();

                if (gatewayResponseMessages != null) {
                    bundle.putString("gateway_response_message", gatewayResponseMessages.get(transactionResponse.getTransactionType()));
                }
                if (gatewayResponseCodes != null) {
                    bundle.putString("gateway_response_code", gatewayResponseCodes.get(transactionResponse.getTransactionType()));
                }
            }

            // CANCELLED sets only the cancelled flag. The four final results set complete, with
            // approved true only for APPROVED. Any other result sends the Process step a bundle
            // with no result flags.
            if (transactionResponse.getTransactionResult() == TransactionResult.CANCELLED) {
                bundle.putBoolean("is_transaction_cancelled", true);
            } else if (transactionResponse.getTransactionResult() == TransactionResult.APPROVED ||
                    transactionResponse.getTransactionResult() == TransactionResult.DECLINED_OFFLINE ||
                    transactionResponse.getTransactionResult() == TransactionResult.POST_AUTH_REVERSAL ||
                    transactionResponse.getTransactionResult() == TransactionResult.DECLINED_ONLINE) {
                bundle.putBoolean("is_transaction_complete", true);
                bundle.putBoolean("is_transaction_approved", transactionResponse.getTransactionResult() == TransactionResult.APPROVED);

                // An approved sale is recorded when its capture completes, so only declines and
                // reversals are recorded here. For example, a swiped auth with DECLINED_ONLINE
                // stores a sale with the auth response and no capture. Stored card payments skip
                // this because handleCaptureTransactionComplete records them.
                if (!storedCardPayment &&
                        (transactionResponse.getTransactionResult() == TransactionResult.DECLINED_OFFLINE ||
                                transactionResponse.getTransactionResult() == TransactionResult.POST_AUTH_REVERSAL ||
                                transactionResponse.getTransactionResult() == TransactionResult.DECLINED_ONLINE)) {
                    TransactionData2 transactionData = CurrentTransactionHolder.get();
                    if (transactionData != null) {
                        TransactionRecorder.storeSaleTransaction(transactionData, transactionResponse, null, null);
                    } else {
                        LogHelper.write(logTag, "Unable to store transaction. Transaction data is missing. Transaction record will be available upon history sync.");
                    }
                }
            }

            showPaymentStep(PaymentStep.Process, bundle);
        }

        private void setTransactionDataFromReceipt(Receipt receipt) {
            LogHelper.write(logTag, "setTransactionDataFromReceipt() called");
            TransactionData2 transactionData = CurrentTransactionHolder.get();
            if (transactionData != null) {
                // The auth code, transaction id and card type always come from the receipt. The
                // name and masked pan are only filled when empty, so values typed during manual
                // entry are kept. The time is replaced only when the receipt has one.
                transactionData.setAuthCode(receipt.getAuthorizationCode());
                transactionData.setTransactionId(receipt.getTransactionId());

                if (TextUtils.isEmpty(transactionData.getName())) {
                    transactionData.setName(receipt.getCardholderName());
                }

                if (TextUtils.isEmpty(transactionData.getMaskedPan())) {
                    transactionData.setMaskedPan(receipt.getMaskedPan());
                }

                if (receipt.getTransactionDateTime() != null) {
                    transactionData.setTransactionTime(receipt.getTransactionDateTime().getTime());
                }
                transactionData.setCardType(CardTypeMapper.getCardTypeCode(receipt.getCardType()));
            }
        }
    }

    /**
     * Processes connection actions
     */
    private class TerminalConnectionHandler implements TerminalConnectionCallbacks {
        /**
         * Called when the reader connects. It cancels the timeout, marks the terminal connected
         * and shows the payment method step. It then starts a tokenize request for master merchant
         * accounts, or an auth request without card data for others. For others it needs a current
         * transaction, and with none, nothing is started.
         */
        @Override
        public void onConnected(TerminalInfo terminalInfo) {
            LogHelper.write(getLogTag(), "onConnected() called with terminalInfo=%s", terminalInfo);

            cancelTimeoutTask(PaymentActivity.this);

            // Prompt for a firmware update on older Walker readers
            if ((TerminalModel.WALKER_2_0_BT.modelName.equals(terminalInfo.getModel()) ||
                    TerminalModel.WALKER_C2X.modelName.equals(terminalInfo.getModel()) ||
                    TerminalModel.WALKER_C2X_BT.modelName.equals(terminalInfo.getModel())) &&
                    terminalInfo.getFirmwareVersion().compareTo("1.00.03.47") < 0 && !PaymentUtils.isTerminalUpdateShown()) {

                // Only the listed reader models whose firmware string sorts before the threshold
                // string, and only while the shown flag is unset, get the update prompt.
                dispatchFirmwareUpdateDialog(PaymentActivity.this);
            }

            terminalConnected = true;

            // Bring up the main screen
            showPaymentStep(PaymentStep.PaymentMethod, bundleTerminalState(null));

            // Replaces the handler that connectReader set, so the transaction started on this
            // connection reports to a new instance.
            responseHandler = new TransactionCallbackHandler();

            // Start transaction pipe
            if (paymentController != null) {
                TransactionRequest request = null;

                if (PaymentUtils.getAccountType() == Region.MASTER_MERCHANT) {
                    request = TransactionRequests.buildTokenizeRequest();
                    paymentController.startTransaction(request, responseHandler);
                } else {
                    if (CurrentTransactionHolder.get() != null) {
                        request = TransactionRequests.buildAuthRequestWithoutCard(CurrentTransactionHolder.get());
                        paymentController.startTransaction(request, responseHandler);
                    }
                }
            } else {
                LogHelper.write(getLogTag(), "Error: Transaction manager is null");
            }
        }

        @Override
        public void onError(ErrorMessage error) {
            LogHelper.write(getLogTag(), "onError() called with error=%s", error);
            // The timeout is cancelled here too, so a failed connection does not also open the
            // timeout dialog. Unlike the transaction onError, the manager is kept, and
            // connectReader can try again with it.
            cancelTimeoutTask(PaymentActivity.this);

            terminalDisplayMessage = error.getMessage();
            // In the store card flow the error is not shown, and the flag is reset so the next one
            // is.
            if (!fromStoreCardFlow) {
                showPaymentStep(PaymentStep.PaymentMethod, bundleTerminalState(null));
            } else {
                fromStoreCardFlow = false;
            }
        }
    }

    /**
     * These static helpers let code that holds only an activity reference, such as the timer task
     * and the dialog listeners above, reach its private members.
     */
    static void cancelTimeoutTask(PaymentActivity paymentActivity) {
        paymentActivity.cancelTimeoutTimer();
    }

    static void dispatchCardholderInteraction(PaymentActivity paymentActivity, CardholderInteractionRequest cardholderInteractionRequest) {
        paymentActivity.handleCardholderInteraction(cardholderInteractionRequest);
    }

    /**
     * Called from both buttons of the final amount dialog.
     */
    static void dispatchConfirmAmount(PaymentActivity paymentActivity, boolean shouldConfirm) {
        paymentActivity.handleConfirmAmount(shouldConfirm);
    }

    static void dispatchSkipHostProcessing(PaymentActivity paymentActivity) {
        paymentActivity.skipHostProcessing();
    }

    static void dispatchTransactionStatus(PaymentActivity paymentActivity, TransactionStatus2 transactionStatus) {
        paymentActivity.handleTransactionStatus(transactionStatus);
    }

    static void dispatchReleaseReader(PaymentActivity paymentActivity) {
        paymentActivity.releaseTransactionManager();
    }

    /**
     * Runs from the TimerTask scheduled in startTimeoutTimer once its 60 s delay has passed.
     */
    static void dispatchTimeout(PaymentActivity paymentActivity) {
        paymentActivity.showBluetoothConnectionTimeout();
    }

    static void dispatchFirmwareUpdateDialog(PaymentActivity paymentActivity) {
        paymentActivity.showFirmwareUpdateDialog();
    }

    /**
     * Read and write access to the kept auth and capture responses. The capture request built in
     * onRequestProcessCapture depends on the auth value.
     */
    static TransactionResponse getAuthResponse(PaymentActivity paymentActivity) {
        return paymentActivity.authResponse;
    }

    static TransactionResponse getCaptureResponse(PaymentActivity paymentActivity) {
        return paymentActivity.captureResponse;
    }

    static TransactionCallbackHandler getResponseHandler(PaymentActivity paymentActivity) {
        return paymentActivity.responseHandler;
    }

    static void setAuthResponse(PaymentActivity paymentActivity, TransactionResponse authResponse) {
        paymentActivity.authResponse = authResponse;
    }

    static void setCaptureResponse(PaymentActivity paymentActivity, TransactionResponse captureResponse) {
        paymentActivity.captureResponse = captureResponse;
    }

    /**
     * The handler set here receives the next startTransaction callbacks that are given this field.
     */
    static void setResponseHandler(PaymentActivity paymentActivity, TransactionCallbackHandler handler) {
        paymentActivity.responseHandler = handler;
    }

    /**
     * These helpers reach the three continue methods, which all send a proceed-to-host result and
     * assume paymentController is not null.
     */
    static void dispatchContinueEmv(PaymentActivity paymentActivity, Map params) {
        paymentActivity.continueEmvTransaction(params);
    }

    static void dispatchContinueMsr(PaymentActivity paymentActivity, Map params, boolean isNetworkAvailable) {
        paymentActivity.continueMsrTransaction(params, isNetworkAvailable);
    }

    static void dispatchStoreCard(PaymentActivity paymentActivity, boolean isNetworkAvailable) {
        paymentActivity.continueStoredCardTransaction(isNetworkAvailable);
    }
}

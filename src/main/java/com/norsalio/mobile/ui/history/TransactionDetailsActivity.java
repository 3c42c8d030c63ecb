/*
 * Shows one stored transaction and lets the user act on it. The event comes from the launching
 * intent or is loaded by row id, and the inherited refreshViews draws it. The process button sends
 * one offline transaction through a TransactionManager; saveProcessedOfflineTransaction then
 * stores the first response, and refreshProcessedOfflineTransactionDetails reloads the updated row
 * and copies its status into the shown event. The cancel button either opens ReturnActivity for
 * status 3 or deletes an offline transaction for status 2. The flows report back to the calling
 * screen with result code 3 and extras describing the change, and the shared progress dialog is
 * shown before a flow and dismissed by its callbacks.
 */
package com.norsalio.mobile.ui.history;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.norsalio.mobile.R;
import com.norsalio.mobile.TSYSApplication;
import com.norsalio.mobile.ui.ReturnActivity;
import com.norsalio.mobile.ui.SignatureViewActivity;
import com.norsalio.sdk.domain.TransactionEvent;
import com.norsalio.sdk.transaction.DatabaseManager;
import com.norsalio.sdk.transaction.utils.LogHelper;
import com.norsalio.sdk.transaction.models.Receipt;
import com.norvivan.payments.library.domain.TransactionResponse;

import app.norsalio.NorsaLioProcessor;
import app.norsalio.NorsaLioProcessorFactory;
import app.payment.util.TransactionFactory;
import app.payment.util.TransactionRecorder;
import app.payment.util.PaymentUtils;
import errors.ErrorMessage;
import app.callback.ResponseCallback;
import app.entities.SafTransaction;
import app.transaction.TransactionManager;
import app.ui.ProgressDialogFragment;
import payment.Receipt2;

import java.util.ArrayList;
import java.util.List;

public class TransactionDetailsActivity extends TransactionDetailsBaseActivity {

    private static final String TAG = TransactionDetailsActivity.class.getSimpleName();

    /**
     * One dialog object for the whole activity. The process and cancel handlers show it, and the
     * callbacks that end those flows dismiss the same instance.
     */
    private final ProgressDialogFragment presenter = new ProgressDialogFragment();

    /**
     * Sends this one stored offline transaction for processing and stores the first response. An
     * error closes the progress dialog and gives the buttons back.
     */
    private void processOfflineTransaction() {
        LogHelper.write(TAG, "processOfflineTransaction() called");
        // A fresh manager is built from the factory's configurations on each press of the process
        // button.
        TransactionManager transactionManager = TransactionFactory.initTransactionManager(this, TransactionFactory.createTransactionConfiguration(), null, TransactionFactory.createGatewayConfiguration(false), TransactionFactory.createGatewayOptions());
        final List<Long> transactionIds = new ArrayList<>();
        // The event's transaction id is the local id of the stored offline row, so it must be
        // numeric text, or Long.parseLong throws NumberFormatException. Only this one id is sent.
        transactionIds.add(Long.parseLong(transactionEvent.getTransactionId()));
        transactionManager.processSafTransactionsByPosReferenceIds(transactionIds, new ResponseCallback() {
            @Override
            public void onResult(final ErrorMessage processingResult) {
                presenter.dismiss();
                setButtonsEnabled(true);
                Toast.makeText(TransactionDetailsActivity.this, processingResult.getMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSafTransactionsRetrieved(List<SafTransaction> safTransactions) {

            }

            @Override
            public void onProcessingCompleted(List<TransactionResponse> safTransactions) {
                // An empty response list ends the flow with the buttons back and nothing stored.
                // Otherwise only the first response is kept, since only one id was sent.
                if (safTransactions.isEmpty()) {
                    presenter.dismiss();
                    setButtonsEnabled(true);
                } else {
                    saveProcessedOfflineTransaction(safTransactions.get(0));
                }
            }
        });
    }

    /**
     * Ends the process flow once the response has been stored. With no error and a response, the
     * updated row is found by the receipt's transaction id when the receipt has one, or else by
     * the row id the store returned. returnUpdatedEvent then copies that row into the screen. An
     * error or a missing response only closes the dialog. Example: receipt id 8812 loads
     * transaction 8812; a receipt with no id and rowId 17 loads row 17.
     */
    private void refreshProcessedOfflineTransactionDetails(Long rowId, TransactionResponse response,  String error) {
        LogHelper.write(TAG, "refreshProcessedOfflineTransactionDetails() called");
        presenter.dismiss();

        // The field can be null if the row load by id found nothing, and then there is nothing to
        // update.
        if (transactionEvent == null) {
            return;
        }

        if (error == null && response != null) {
            // -1 means the receipt had no transaction id, which selects the row-id lookup below.
            long expressTransactionId = -1;
            Receipt receipt = response.getReceipt();
            if(receipt!= null && !TextUtils.isEmpty(receipt.getTransactionId())) {
                expressTransactionId = Long.parseLong(receipt.getTransactionId());
            }
            if (expressTransactionId != -1) {
                DatabaseManager.getInstance().loadTransactionWithTransactionId(expressTransactionId,
                        new DatabaseManager.DatabaseResultsListener<TransactionEvent>() {

                            @Override
                            public void onError() {

                            }

                            @Override
                            public void onResult(TransactionEvent model) {
                                // A null model leaves the screen as it is and sets no result.
                                if (model != null) {
                                    returnUpdatedEvent(model); // Return to the TX list & update page.
                                }
                            }

                            @Override
                            public void onResults(List<TransactionEvent> models) {

                            }
                        });
            } else if (rowId != null) {
                DatabaseManager.getInstance().loadTransactionWithRowId(rowId,
                        new DatabaseManager.DatabaseResultsListener<TransactionEvent>() {

                            @Override
                            public void onError() {

                            }

                            @Override
                            public void onResult(TransactionEvent model) {
                                if (model != null) {
                                    returnUpdatedEvent(model); // Return to the TX list & update page.
                                }
                            }

                            @Override
                            public void onResults(List<TransactionEvent> models) {

                            }
                        });
            }
        }
    }

    /**
     * Copies only state, status, id, auth code and NorsaLio status into the local event. The
     * amounts, card and email already shown are kept.
     */
    private void returnUpdatedEvent(TransactionEvent model) {
        Intent data = new Intent();
        transactionEvent.setTransactionState(model.getTransactionState()); // Update local copy of TX event.
        transactionEvent.setStatus(model.getStatus());
        transactionEvent.setTransactionId(model.getTransactionId());
        transactionEvent.setAuthCode(model.getAuthCode());
        transactionEvent.setNorsaLioStatus(model.getNorsaLioStatus());
        // The caller receives the new status under newStatus with result code 3. refreshViews then
        // redraws the status and buttons from the copied fields.
        data.putExtra("newStatus", transactionEvent.getStatus());
        transactionEvent.getStatus();
        // We have updated the TX status, so tell the previous TX list page to update.
        setResult(3, data);
        refreshViews();
    }

    /**
     * Receives the first processed response. The buttons are enabled first, but the dialog stays
     * up until refreshProcessedOfflineTransactionDetails dismisses it. Only the varargs onComplete
     * moves on: it passes result[0] as the row id, or null when result is null. onError passes an
     * error string, which makes the refresh step only close the dialog.
     */
    private void saveProcessedOfflineTransaction(final TransactionResponse response) {
        LogHelper.write(TAG, "saveProcessedOfflineTransaction() called");
        setButtonsEnabled(true);
        if (transactionEvent != null) {
            TransactionRecorder.storeProcessedOfflineTransaction(transactionEvent, response,
                    new DatabaseManager.DatabaseOperationListener() {

                        @Override
                        public void onComplete() {
                        }
                        @Override
                        public void onComplete(Long... result) {
                            refreshProcessedOfflineTransactionDetails((result == null ? null : result[0]), response, null);
                        }

                        @Override
                        public void onError() {
                            refreshProcessedOfflineTransactionDetails(null, response, "Unable to store processed offline transaction.");
                        }
                    });
        }
    }

    /**
     * Process and cancel are switched together, so neither can start a second flow while one is
     * running.
     */
    private void setButtonsEnabled(boolean enabled) {
        processButton.setEnabled(enabled);
        cancelButton.setEnabled(enabled);
    }

    /**
     * The field is replaced even when the result is null, but the date label changes only for a
     * found row. refresh redraws every view, which onCreate needs because refreshViews does
     * nothing while the event is still null.
     */
    private void loadTransactionById(long eventId, final boolean refresh) {
        DatabaseManager.getInstance().loadTransactionWithRowId(eventId, new DatabaseManager.DatabaseResultsListener<TransactionEvent>() {
            @Override
            public void onResult(TransactionEvent model) {
                transactionEvent = model;
                if (model != null) {
                    updateDateLabel();
                }
                if (refresh) {
                    refreshViews();
                }
            }

            @Override
            public void onResults(List<TransactionEvent> models) {
            }

            @Override
            public void onError() {

            }
        });
    }

    private void updateDateLabel() {
        if (transactionEvent != null) {
            dateText.setText(transactionEvent.getDate());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == -1 && (requestCode == 1111 || requestCode == 4321)) {
            transactionEvent = data.getParcelableExtra("mEvent");
            getIntent().putExtra("mEvent", transactionEvent);
            // we are coming from the return activity
            if (requestCode == 1111) {
                Intent i = new Intent();
                if (transactionEvent != null) {
                    // The returned amount is always sent. A total of 0 cents adds is_canceled
                    // true; any other total, for example 1500, adds newAmount, newTip and newTax
                    // instead.
                    i.putExtra("returned_amount", transactionEvent.getReturnedAmount());
                    if (transactionEvent.getTotalAsCents() == 0) {
                        i.putExtra("is_canceled", true);
                    } else {
                        i.putExtra("newAmount", transactionEvent.getAmount());
                        i.putExtra("newTip", transactionEvent.getTip());
                        i.putExtra("newTax", transactionEvent.getSalesTax());
                    }
                }
                setResult(3, i);
            }
            refreshViews();
        }
    }

    /**
     * Status 3 opens ReturnActivity with the event and a button title; status 2 deletes the stored
     * offline transaction. The button is disabled first, and refreshViews enables it again on the
     * next redraw. For any other status it stays disabled until that redraw.
     */
    public void onCancelButtonClicked(View view) {

        if (transactionEvent != null) {
            cancelButton.setEnabled(false);
            if (transactionEvent.getStatus() == 3) {
                // refund transaction
                Intent returnIntent = new Intent(this, ReturnActivity.class);
                returnIntent.putExtra("mEvent", transactionEvent);
                String title;
                // Type 5 uses the void-transfer title. Any other type reuses the cancel button's
                // current text, which updateStatusAndButtons set to the refund or void string.
                if (transactionEvent.getTransactionType() == 5) {
                    title = getString(R.string.transaction_details_button_void_transfer);
                } else {
                    title = cancelButton.getText().toString();
                }
                returnIntent.putExtra("extra_return_button_title", title);
                startActivityForResult(returnIntent, 1111);

            } else if (transactionEvent.getStatus() == 2) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                presenter.show(fragmentManager, null);
                cancelOfflineTransaction();
            }
        }
    }

    /**
     * An outstanding payment is one stored offline; its transaction id is the local id of the
     * stored row. The row is deleted off the main thread, then the screen closes with the result
     * that makes the history drop the payment.
     */
    private void cancelOfflineTransaction() {
        // The id is parsed on the UI thread before the worker starts. It must be numeric text.
        final long safLocalId = Long.parseLong(transactionEvent.getTransactionId());
        new Thread(() -> {
            // When no processor exists yet, one is created from the gateway options before the
            // delete.
            if (NorsaLioProcessor.getInstance() == null) {
                new NorsaLioProcessorFactory().create(TransactionFactory.createGatewayOptions());
            }
            NorsaLioProcessor.getInstance().delete(safLocalId);
            // Dismissing the dialog, setting the result and finishing run on the UI thread. The
            // result (code 3 with is_canceled) is set before finish so that the caller receives
            // it.
            runOnUiThread(() -> {
                presenter.dismiss();
                setResult(3, new Intent().putExtra("is_canceled", true));
                finish();
            });
        }).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TSYSApplication.getInstance().trackScreen("TransactionDetails");
        // Without a parcelable mEvent, the row id in mEventID (0 when absent) is loaded with
        // refresh on. The updateDateLabel call below covers the parcel case; in the loaded case
        // the listener sets the date itself.
        transactionEvent = getIntent().getParcelableExtra("mEvent");

        if (transactionEvent == null) {
            long eventId = getIntent().getLongExtra("mEventID", 0);
            loadTransactionById(eventId, true);
        }
        updateDateLabel();

    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reads the event from getIntent() and writes back whichever of the event or the row id it
        // used. The row is loaded without a redraw.
        transactionEvent = getIntent().getParcelableExtra("mEvent");

        if (transactionEvent == null) {
            long id = getIntent().getLongExtra("mEventID", 0);

            loadTransactionById(id, false);

            getIntent().putExtra("mEventID", id);
        } else {
            getIntent().putExtra("mEvent", transactionEvent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home item only logs an analytics event with three labels; the item is still
            // passed on to super.
            case android.R.id.home:
                Receipt2 builder = new Receipt2("TransactionDetails",
                        "TransactionDetails",
                        "BackButton");
                TSYSApplication.getInstance().trackEvent(builder);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onProcessButtonClicked(View view) {
        LogHelper.write(TAG, "onProcessButtonClicked() called");
        // Disabled before the network check. They come back here when offline, or in
        // saveProcessedOfflineTransaction once a response arrives.
        setButtonsEnabled(false);
        if (transactionEvent != null) {
            // Processing needs a connection. Offline, a toast asks the user to connect and the
            // buttons are enabled again at once.
            if (PaymentUtils.isNetworkConnected(TransactionDetailsActivity.this)) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                presenter.show(fragmentManager, null);
                processOfflineTransaction();
            } else {
                Toast.makeText(this, "Please connect to the internet and try again.", Toast.LENGTH_SHORT).show();
                setButtonsEnabled(true);
            }
        }
    }

    @Override
    public void onResume() {
        // Redraws each time the screen comes back, for example after ReturnActivity or
        // SignatureViewActivity closes.
        super.onResume();
        refreshViews();
    }

    public void onViewSignatureClicked(View view) {
        Intent intent = new Intent(this, SignatureViewActivity.class);
        // The whole event is passed on. refreshViews shows this button only when the event has a
        // signature location.
        intent.putExtra("mEvent", transactionEvent);
        startActivity(intent);
    }

}

/*
 * Draws one TransactionEvent into the transaction details layout and decides which rows and
 * buttons are shown. onCreate inflates the layout and binds the views; a subclass then sets
 * transactionEvent and calls refreshViews. refreshViews runs updateStatusAndButtons, then
 * populateAmounts, then the per-row checks, and that order matters: later steps override earlier
 * ones. For example, the cancel check hides a button the status switch made visible, and the
 * declined and cancelled texts replace the status description. dateText, processButton,
 * cancelButton and transactionEvent are shared with subclasses, and refreshViews is the drawing
 * method a subclass calls.
 */
package com.norsalio.mobile.ui.history;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.payment.util.StringFormatter;
import app.payment.util.PaymentUtils;

import com.norsalio.mobile.R;
import com.norsalio.mobile.ui.NavigationDrawerActivity;
import com.norsalio.mobile.widget.StyledButton;
import com.norsalio.sdk.domain.TransactionEvent;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.TransactionStatus;

public class TransactionDetailsBaseActivity extends NavigationDrawerActivity {

    private static final String TAG = TransactionDetailsBaseActivity.class.getName();

    /**
     * Bound once in onCreate with findViewById. Every method that touches these views assumes
     * onCreate has already run.
     */
    private TextView statusText
            ,amountText
            ,salesTaxText
            ,salesTaxLabel
            ,tipText
            ,tipLabel
            ,feeText
            ,feeLabel
            ,totalText
            ,receiptEmailText
            ,nameText
            ,cardText
            ,invoiceText
            ,transactionIdLabel
            ,transactionIdText
            ,avsText
            ,authCodeText
            ,returnedLabel
            ,returnedText
            ,statusValueText
            ,responseCodeText
            ,responseMessageText
            ,responseCodeLabel
            ,responseMessageLabel
            ,responseStatusText
            ,responseStatusLabel;

    protected TextView dateText;

    /**
     * Shared with the subclass, which disables both buttons while a flow runs. refreshViews
     * enables only cancelButton again.
     */
    protected StyledButton processButton,
            cancelButton;

    private StyledButton viewSignatureButton;

    private ViewGroup emailLayout,responseMessageHolder;

    /**
     * The transaction on screen, set by the subclass. While it is null, refreshViews,
     * populateAmounts and updateStatusAndButtons return without touching any view.
     */
    protected TransactionEvent transactionEvent;

    /**
     * Needs onCreate's bindings and a non-null getNorsaLioStatus, which both the status switch and
     * the description lookup dereference. updateStatusAndButtons and populateAmounts run first, so
     * the checks below can override the visibility and texts they set.
     */
    protected void refreshViews() {
        if (transactionEvent == null) {
            return;
        }

        updateStatusAndButtons();

        populateAmounts();

        View cardInfoContainer  = findViewById(R.id.card_info_container);
        View avsContainer  = findViewById(R.id.avs_container);
        View authContainer  = findViewById(R.id.authorization_code_container);

        // For P2P, the card info container is hidden and the sender block is shown, filled with
        // PaymentUtils.getUserId().
        if (transactionEvent.getNorsaLioStatus() == TransactionStatus.NORSALIO_STATUS_P2P) {
            cardInfoContainer.setVisibility(View.GONE);
            findViewById(R.id.norsalio_sender_info__container).setVisibility(View.VISIBLE);
            TextView senderEmail = (TextView) findViewById(R.id.transaction_detail_norsalio_sender_value);
            senderEmail.setText(PaymentUtils.getUserId());
        }

        // Type 5 relabels the card row with the transfer_bank_account string. populateAmounts also
        // treats type 5 as an outgoing transfer.
        if (transactionEvent.getTransactionType() == 5) {
            TextView cardStaticLabel = (TextView) findViewById(R.id.transaction_detail_card_static_text);
            cardStaticLabel.setText(R.string.transfer_bank_account);
        }

        // The email row is shown only for a non-empty email.
        if (!TextUtils.isEmpty(transactionEvent.getEmail())) {
            Log.v(TAG, "got email");
            receiptEmailText.setText(transactionEvent.getEmail());
            emailLayout.setVisibility(View.VISIBLE);
        } else {
            Log.v(TAG, "dont' get email");
            emailLayout.setVisibility(View.GONE);
        }

        if (transactionEvent.getName() != null && transactionEvent.getName().length() > 0) {
            nameText.setText(transactionEvent.getName());
        } else {
            findViewById(R.id.transaction_detail_name_holder).setVisibility(View.GONE);
        }

        // A number longer than four characters is cut to its last four. Example: 1234567890123456
        // with card name Test shows Test - 3456, and TalkBack gets Test - followed by spaceDigits
        // of 3456. With card name BAD CARD TRANSACTION_TYPE only 3456 is shown. Four characters or
        // fewer, or null, are shown unchanged. getCardName must be non-null when the number is
        // longer than four, because equals is called on it.
        String updatedCardNumberString = transactionEvent.getCardNumber();
        String cardNumberContentDescriptor;
        if (updatedCardNumberString != null && updatedCardNumberString.length() > 4) {
            // we only want to show last four numbers for cardNumber display
            updatedCardNumberString = updatedCardNumberString.substring(updatedCardNumberString.length() - 4);

            if (!transactionEvent.getCardName().equals("BAD CARD TRANSACTION_TYPE")) {
                cardNumberContentDescriptor = transactionEvent.getCardName() + " - " + StringFormatter.spaceDigits(updatedCardNumberString);
                updatedCardNumberString = transactionEvent.getCardName() + " - " + updatedCardNumberString;
            } else {
                cardNumberContentDescriptor = StringFormatter.spaceDigits(updatedCardNumberString);
            }
        } else {
            cardNumberContentDescriptor = StringFormatter.spaceDigits(updatedCardNumberString);
        }
        // add a content descriptor for the TalkBack service.
        cardText.setContentDescription(cardNumberContentDescriptor);
        cardText.setText(updatedCardNumberString);

        String invoiceNumberString = transactionEvent.getInvoice();
        if (TextUtils.isEmpty(invoiceNumberString)) {
            findViewById(R.id.transaction_detail_invoice_holder).setVisibility(View.GONE);
        } else {
            invoiceText.setText(invoiceNumberString);
        }

        // The AVS and auth code containers are shown only for non-empty values, and hidden
        // otherwise.
        String avsString = transactionEvent.getAVSCode();
        if (avsString != null && avsString.length() > 0) {
            avsText.setText("" + avsString);
            avsContainer.setVisibility(View.VISIBLE);
        } else {
            avsContainer.setVisibility(View.GONE);
        }

        String authCodeStsring = transactionEvent.getAuthCode();
        if (authCodeStsring != null && authCodeStsring.length() > 0) {
            authCodeText.setText("" + authCodeStsring);
            authContainer.setVisibility(View.VISIBLE);
        } else {
            authContainer.setVisibility(View.GONE);
        }

        // The NorsaLio status description fills the status row. An empty description hides both the
        // label and the value.
        String transactionStatus = transactionEvent.getNorsaLioStatus().getDescription();
        if (!TextUtils.isEmpty(transactionStatus)) {
            statusValueText.setText(transactionStatus);
        } else {
            statusValueText.setVisibility(View.GONE);
            findViewById(R.id.transaction_detail_status_static_text).setVisibility(View.GONE);
        }

        // check to see if we need to hide the cancel button
        if (transactionEvent.getStatus() == 1 || transactionEvent.getTotalAsCents() == 0 ||
                transactionEvent.getTransactionState() == 5) {
            // This runs after updateStatusAndButtons and overrides its VISIBLE. Status 1, a zero
            // total or transaction state 5 hides cancel, even for a completed event that was given
            // the refund label.
            cancelButton.setVisibility(View.GONE);
        }

        long returnedAmount = transactionEvent.getReturnedAmount();
        // A positive returned amount shows both returned views with the formatted value. Zero or
        // less hides them together with the returned holder.
        if (returnedAmount > 0) {
            String returnedString = PaymentUtils.formatAmount(this, returnedAmount, false, true);
            returnedLabel.setVisibility(View.VISIBLE);
            returnedText.setVisibility(View.VISIBLE);
            returnedText.setText(returnedString);
        } else {
            returnedLabel.setVisibility(View.GONE);
            returnedText.setVisibility(View.GONE);
            findViewById(R.id.transaction_detail_returned_holder).setVisibility(View.GONE);
        }

        String transactionIdString = transactionEvent.getTransactionId();
        if (transactionIdString != null && transactionIdString.length() > 0) {
            transactionIdLabel.setVisibility(View.VISIBLE);
            transactionIdText.setVisibility(View.VISIBLE);
            transactionIdText.setText(transactionIdString);

            // Set a content description to improve readability with accessibility talkback
            String spacedTransactionId = StringFormatter.spaceDigits(transactionIdString);
            transactionIdText.setContentDescription(spacedTransactionId);
        } else {
            // only display transaction id if it actually exists on the response
            transactionIdLabel.setVisibility(View.GONE);
            transactionIdText.setVisibility(View.GONE);
        }

        // Undoes the disable made by the subclass's cancel handler each time the screen redraws,
        // for example in onResume after the return screen closes.
        cancelButton.setEnabled(true);

        // The signature button needs a non-empty signature location.
        if (transactionEvent.getSignatureLocation() != null && transactionEvent.getSignatureLocation().length() > 0) {
            viewSignatureButton.setVisibility(View.VISIBLE);
        } else {
            viewSignatureButton.setVisibility(View.GONE);
        }

        // set response status
        String statusMessageString = transactionEvent.getStatusMessage();
        Log.v("TransactionEvent detail", "msg = " + statusMessageString);
        if (statusMessageString != null && statusMessageString.length() > 0) {
            responseStatusText.setVisibility(View.VISIBLE);
            responseStatusText.setText(statusMessageString);
            responseStatusLabel.setVisibility(View.VISIBLE);
        } else {
            responseStatusText.setVisibility(View.GONE);
            responseStatusLabel.setVisibility(View.GONE);
        }

        // response code and response message display
        if (transactionEvent.getStatus() == 1 || transactionEvent.getTransactionState() == 5) {
            // Only status 1 or transaction state 5 reaches this block. The texts set below replace
            // the NorsaLio description written to statusValueText earlier; if that row was hidden
            // for an empty description, it stays hidden. State 5 without status 1 also hides the
            // process button.
            String responseCodeString = transactionEvent.getResponseCode();
            String responseMessageString = transactionEvent.getResponseMessage();

            // set status to "declined" if the transaction is declined/failed, otherwise "cancelled"
            if (transactionEvent.getStatus() == 1) {
                statusValueText.setText(R.string.status_declined);
            } else {
                statusValueText.setText(R.string.status_cancelled);
                processButton.setVisibility(View.GONE);
            }

            // Four cases. Code and message show both, with the holder. Code only hides the message
            // holder and the message views. Message only hides the code views. Neither hides
            // everything through hideResponseViews.
            boolean hasResponseCode = responseCodeString != null && responseCodeString.length() > 0;
            boolean hasResponseMessage = responseMessageString != null && responseMessageString.length() > 0;

            if (hasResponseCode && hasResponseMessage) {
                responseMessageHolder.setVisibility(View.VISIBLE);
                responseCodeLabel.setVisibility(View.VISIBLE);
                responseMessageLabel.setVisibility(View.VISIBLE);
                responseCodeText.setVisibility(View.VISIBLE);
                responseMessageText.setVisibility(View.VISIBLE);
                responseCodeText.setText(responseCodeString);
                responseMessageText.setText(responseMessageString);
            } else if (hasResponseCode) {
                responseMessageHolder.setVisibility(View.GONE);
                responseCodeLabel.setVisibility(View.VISIBLE);
                responseMessageLabel.setVisibility(View.GONE);
                responseCodeText.setVisibility(View.VISIBLE);
                responseMessageText.setVisibility(View.GONE);
                responseCodeText.setText(responseCodeString);
            } else if (hasResponseMessage) {
                responseMessageHolder.setVisibility(View.VISIBLE);
                responseCodeLabel.setVisibility(View.GONE);
                responseMessageLabel.setVisibility(View.VISIBLE);
                responseCodeText.setVisibility(View.GONE);
                responseMessageText.setVisibility(View.VISIBLE);
                responseMessageText.setText(responseMessageString);
            } else {
                hideResponseViews();
            }
        } else {
            hideResponseViews();
        }
    }

    /**
     * Hides the response holder and the code and message views. The response status row is set
     * separately in refreshViews.
     */
    private void hideResponseViews() {
        responseMessageHolder.setVisibility(View.GONE);
        responseCodeLabel.setVisibility(View.GONE);
        responseMessageLabel.setVisibility(View.GONE);
        responseCodeText.setVisibility(View.GONE);
        responseMessageText.setVisibility(View.GONE);
    }

    /**
     * Amounts are formatted by PaymentUtils.formatAmount; tax, tip, fee and total are also passed
     * through rotateAroundLastDigit. The amount row shows amount minus fee: amount 1000 with fee
     * 50 shows the formatted 950.
     */
    private void populateAmounts() {
        if (transactionEvent == null) {
            return;
        }

        // amount
        setAmountDisplay(transactionEvent.getAmount() - transactionEvent.getFee(), amountText);

        // transfers out are shown as negative amounts
        if (transactionEvent.getAmount() > 0 && transactionEvent.getTransactionType() == 5) {
            // For a positive type 5 amount the row is replaced with a minus sign and amount plus
            // fee: amount 1000 with fee 50 shows the formatted 1050 after a minus, not 950.
            long amnt = transactionEvent.getAmount() + transactionEvent.getFee();
            String amt = PaymentUtils.formatAmount(this, amnt, true, true);
            String label = "-" + amt;
            amountText.setText(label);
        }

        // sales tax
        if (transactionEvent.getSalesTax() == 0) {
            salesTaxText.setVisibility(View.GONE);
            salesTaxLabel.setVisibility(View.GONE);
        } else {
            salesTaxText.setVisibility(View.VISIBLE);
            salesTaxLabel.setVisibility(View.VISIBLE);
            salesTaxText.setText(PaymentUtils.rotateAroundLastDigit(PaymentUtils.formatAmount(this, transactionEvent.getSalesTax(), true, true)));
        }

        // tip
        if (transactionEvent.getTip() == 0) {
            tipText.setVisibility(View.GONE);
            tipLabel.setVisibility(View.GONE);
        } else {
            tipText.setVisibility(View.VISIBLE);
            tipLabel.setVisibility(View.VISIBLE);
            tipText.setText(PaymentUtils.rotateAroundLastDigit(PaymentUtils.formatAmount(this, transactionEvent.getTip(), true, true)));
        }

        // Fee
        if (transactionEvent.getFee() == 0) {
            feeText.setVisibility(View.GONE);
            feeLabel.setVisibility(View.GONE);
        } else {
            // A non-zero fee shows the fee rows again, even if updateStatusAndButtons hid them for
            // a completed or P2P event, because this runs after it. For VOID_REFUND the fee rows
            // keep their visibility, and the amount row is overwritten with a formatted zero
            // instead.
            if (transactionEvent.getNorsaLioStatus() != TransactionStatus.NORSALIO_STATUS_VOID_REFUND) {
                feeText.setVisibility(View.VISIBLE);
                feeLabel.setVisibility(View.VISIBLE);
                String feeText1 = PaymentUtils.formatAmount(this, transactionEvent.getFee(), true, true);
                feeText.setText(PaymentUtils.rotateAroundLastDigit(feeText1));
            } else {
                String feeText1 = PaymentUtils.formatAmount(this, 0, true, true);
                amountText.setText(PaymentUtils.rotateAroundLastDigit(feeText1));
            }
        }


        // The total comes from the event's own getTotal with the current settings. For a positive
        // type 5 amount, the formatted text then gets a leading minus, matching the amount row.
        totalText.setText(PaymentUtils.rotateAroundLastDigit(transactionEvent.getTotal(TransactionDetailsBaseActivity.this, PaymentUtils.getCurrentSettings(), true)));

        if (transactionEvent.getAmount() > 0 && transactionEvent.getTransactionType() == 5) {
            String label = "-" + totalText.getText();
            totalText.setText(label);
        }
    }

    /**
     * Sets the status label and the process and cancel buttons from the NorsaLio status.
     * getNorsaLioStatus must be non-null for the switch.
     */
    private void updateStatusAndButtons() {
        if (transactionEvent == null) {
            return;
        }

        switch (transactionEvent.getNorsaLioStatus()) {
            case NORSALIO_STATUS_COMPLETED:
            case NORSALIO_STATUS_P2P:
            // Completed, P2P and void-refund share one branch: the status label reads complete,
            // and the process button and fee rows are hidden. P2P hides cancel. The others label
            // it with the void string for type 5 and the refund string otherwise.
            case NORSALIO_STATUS_VOID_REFUND: {
                statusText.setText(R.string.status_complete);
                processButton.setVisibility(View.GONE);
                feeText.setVisibility(View.GONE);
                feeLabel.setVisibility(View.GONE);

                if (transactionEvent.getNorsaLioStatus() == TransactionStatus.NORSALIO_STATUS_P2P) {
                    cancelButton.setVisibility(View.GONE);

                }
                else {
                    if (transactionEvent.getTransactionType() == 5) {
                        cancelButton.setText(R.string.transaction_details_button_void);
                        Log.d("STATUS","TRANSFER");
                    }
                    else {
                        cancelButton.setText(R.string.transaction_details_button_refund);
                        Log.d("STATUS","NOT TRANSFER");
                    }
                    // For VOID_REFUND with amount, tip and tax all zero, the status label switches
                    // to the void string.
                    if (transactionEvent.getNorsaLioStatus().equals(TransactionStatus.NORSALIO_STATUS_VOID_REFUND) && transactionEvent.getAmount() == 0 && transactionEvent.getTip() == 0 && transactionEvent.getSalesTax() == 0) {
                        statusText.setText(R.string.status_void);
                    }
                    // Cancel is shown for an amount of zero or more and hidden for a negative
                    // amount. refreshViews may still hide it afterwards.
                    int vis = transactionEvent.getAmount() >= 0 ? View.VISIBLE : View.GONE;
                    cancelButton.setVisibility(vis);
                }
                break;
            }
            case NORSALIO_STATUS_DECLINED: {
                // Declined shows a retry process button unless the transaction type is 3, which
                // hides it.
                statusText.setText(R.string.status_declined);
                if(transactionEvent.getTransactionType() != 3) {
                    processButton.setVisibility(View.VISIBLE);
                    processButton.setText(R.string.transaction_details_button_retry);
                }
                else {
                    processButton.setVisibility(View.GONE);
                }

                break;
            }
             default: {
                 // Covers every other NorsaLio status. A status other than 3 is labelled
                 // outstanding: type 3 hides both buttons and returns early, which skips the
                 // cancel visibility below, and any other type offers process now and cancel.
                 // Status 3 is labelled void when amount, tip and tax are all zero, and pending
                 // otherwise. In that case the process button is hidden and cancel takes the void
                 // label.
                 if (transactionEvent.getStatus() != 3) {
                     statusText.setText(R.string.status_outstanding);
                     if(transactionEvent.getTransactionType() == 3) {
                         processButton.setVisibility(View.GONE);
                         cancelButton.setVisibility(View.GONE);
                         return;
                     }
                     else {
                         processButton.setVisibility(View.VISIBLE);
                         processButton.setText(R.string.transaction_details_button_process_now);
                         cancelButton.setText(R.string.transaction_details_button_cancel);
                     }
                 } else {
                     if (transactionEvent.getAmount() == 0 && transactionEvent.getTip() == 0 && transactionEvent.getSalesTax() == 0) {
                         statusText.setText(R.string.status_void);
                     } else {
                         statusText.setText(R.string.status_pending);
                     }
                     processButton.setVisibility(View.GONE);
                     cancelButton.setText(R.string.transaction_details_button_void);

                 }
                 // Reached on every default path except the type-3 early return.
                 cancelButton.setVisibility(View.VISIBLE);

                 break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Inflates the shared layout and binds the views. A subclass must call super.onCreate
        // before it reads its event or calls refreshViews, as TransactionDetailsActivity does.
        super.onCreate(savedInstanceState);
        inflateContent(R.layout.activity_transaction_details);

        statusText = (TextView) findViewById(R.id.transaction_detail_status_text);
        dateText = (TextView) findViewById(R.id.transaction_date);
        amountText = (TextView) findViewById(R.id.transaction_detail_amount_value_text);
        salesTaxText = (TextView) findViewById(R.id.transaction_detail_sales_tax_value_text);
        salesTaxLabel = (TextView) findViewById(R.id.transaction_detail_sales_tax_static_text);
        tipText = (TextView) findViewById(R.id.transaction_detail_tip_value_text);
        tipLabel = (TextView) findViewById(R.id.transaction_detail_tip_static_text);
        feeText = (TextView) findViewById(R.id.transaction_detail_fee_value_text);
        feeLabel = (TextView) findViewById(R.id.transaction_detail_fee_static_text);
        totalText = (TextView) findViewById(R.id.transaction_detail_total_value_text);
        receiptEmailText = (TextView) findViewById(R.id.transaction_detail_receipt_email_value);
        nameText = (TextView) findViewById(R.id.transaction_detail_name_value_text);
        cardText = (TextView) findViewById(R.id.transaction_detail_card_value_text);
        invoiceText = (TextView) findViewById(R.id.transaction_detail_invoice_value_text);
        avsText = (TextView) findViewById(R.id.transaction_detail_avs_value_text);
        authCodeText = (TextView) findViewById(R.id.transaction_detail_auth_value_text);
        emailLayout = (ViewGroup) findViewById(R.id.transaction_detail_email_layout);
        processButton = (StyledButton) findViewById(R.id.transaction_detail_process_button);
        cancelButton = (StyledButton) findViewById(R.id.transaction_detail_cancel_button);
        returnedLabel = (TextView) findViewById(R.id.transaction_detail_returned_static_text);
        returnedText = (TextView) findViewById(R.id.transaction_detail_returned_value_text);
        statusValueText = (TextView) findViewById(R.id.transaction_detail_status_value_text);
        transactionIdLabel = (TextView) findViewById(R.id.transaction_detail_transaction_id_static_text);
        transactionIdText = (TextView) findViewById(R.id.transaction_detail_transaction_id_value_text);

        responseMessageHolder = (ViewGroup) findViewById(R.id.transaction_detail_response_message_holder);
        responseCodeText  = (TextView) findViewById(R.id.transaction_detail_response_code_value_text);
        responseMessageText  = (TextView) findViewById(R.id.transaction_detail_response_message_value_text);
        responseCodeLabel = (TextView) findViewById(R.id.transaction_detail_response_code_static_text);
        responseMessageLabel  = (TextView) findViewById(R.id.transaction_detail_response_message_static_text);
        responseStatusText = (TextView) findViewById(R.id.transaction_detail_response_status_value_text);
        responseStatusLabel  =(TextView) findViewById(R.id.transaction_detail_response_status_static_text);
        viewSignatureButton = (StyledButton) findViewById(R.id.transaction_detail_view_signature_button);
    }
}

/*
 * Shows a transfer's amount, recipient name and email taken from intent extras, lets the user add
 * an invoice number and a note, and sends the transfer when the transfer button is tapped.
 * onCreate fills the views, and onTransferClicked later reads the recipient data back from those
 * text views rather than from separate fields. ServiceExecutor runs executeService to build and
 * send the request, then passes the response to onSuccess or a thrown exception to
 * handleException. Both paths end in a dialog, and the success dialog's button returns to
 * AccountActivity.
 */
package com.norsalio.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.norsalio.mobile.R;
import app.ui.AlertDialogFragment;
import service.ServiceCallback;
import service.ServiceExecutor;
import app.payment.util.PaymentUtils;

import com.norsalio.sdk.mobile.service.merchant.client.MerchantRestClient;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.ExternalNorsaLioToNorsaLioRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.ExternalNorsaLioToNorsaLioResponse;
import payment.codes.CurrencyCode;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.NorsaLioToNorsaLioAddData;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.NorsalioToNorsalioBillingData;

import java.io.IOException;

/**
 * Confirms a NorsaLio-to-NorsaLio transfer. The amount, recipient name and email arrive as intent
 * extras, and the request is built from them when the user taps transfer.
 */
public class SubmitNorsaLioTransferActivity extends NavigationDrawerActivity {

    /**
     * Read once from the intent and used in three places: the displayed amounts, the request and
     * the success message.
     */
    private int amount;
    private TextView recipientNameText;
    private TextView emailText;
    private EditText invoiceInput;
    private EditText noteInput;
    private TextView characterCountText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inflateContent(R.layout.activity_submit_norsalio_transfer);

        noteInput = (EditText) findViewById(R.id.note);
        characterCountText = (TextView) findViewById(R.id.character_count);

        // A missing extra gives 0, which is still formatted on screen and sent in the request.
        amount = getIntent().getIntExtra("TransferAmount", 0);
        String name = getIntent().getStringExtra("TransferName");
        String email = getIntent().getStringExtra("TransferEmail");

        TextView amountText = (TextView) findViewById(R.id.amount_value_text);
        TextView totalText = (TextView) findViewById(R.id.total_value_text);
        recipientNameText = (TextView) findViewById(R.id.recipient_name);
        emailText = (TextView) findViewById(R.id.email);

        // Amount and total show the same value because no fee or tax is added on this screen.
        amountText.setText(PaymentUtils.formatAmount(this, amount, true, true));
        totalText.setText(PaymentUtils.formatAmount(this, amount, true, true));
        emailText.setText(email);
        recipientNameText.setText(name);

        invoiceInput = (EditText) findViewById(R.id.invoice);

        noteInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Counts down from 50, so a 12-character note shows "38/50". It updates only after
                // an edit, so the counter keeps its layout text until the first keystroke.
                int number = 50 - s.toString().length();
                characterCountText.setText(number + "/50");
            }
        });
    }

    public void onTransferClicked(View v) {
        ServiceExecutor.execute(this, new ServiceCallback<ExternalNorsaLioToNorsaLioResponse>() {
            @Override
            public ExternalNorsaLioToNorsaLioResponse executeService() throws IOException {
                ExternalNorsaLioToNorsaLioRequest request = new ExternalNorsaLioToNorsaLioRequest();
                request.setAmount(amount);
                request.setSessionGuid(PaymentUtils.getSessionToken());
                request.setCurrencyCode(CurrencyCode.fromNumericCode(PaymentUtils.getCurrencyCountryNumber()));
                request.setShouldStore(false);
                request.setMerchantProfileId("0");

                // The invoice is trimmed before both the check and the set, so a field holding
                // only spaces leaves the invoice number unset.
                if (!TextUtils.isEmpty(invoiceInput.getText().toString().trim())) {
                    request.setInvoiceNumber(invoiceInput.getText().toString().trim());
                }

                NorsaLioToNorsaLioAddData addData = new NorsaLioToNorsaLioAddData();
                // The note is sent untrimmed, unlike the invoice number.
                addData.setDescription(noteInput.getText().toString());
                addData.setPriority(1);
                addData.setProtected(false);

                NorsalioToNorsalioBillingData billingData = new NorsalioToNorsalioBillingData();
                // Email and first name come from the text views filled in onCreate, so a missing
                // extra, shown as empty text, is sent as an empty string.
                billingData.setEmail(emailText.getText().toString());
                billingData.setFirstName(recipientNameText.getText().toString());

                request.setExternalPaymentMethodNorsaLioToNorsaLioAddData(addData);
                request.setNorsalioToNorsalioBillingData(billingData);
                return MerchantRestClient.getInstance().norsalioToNorsalioTransfer(request);
            }

            @Override
            public void onSuccess(ExternalNorsaLioToNorsaLioResponse response) {
                // Only result code 0 counts as success. Any other code shows the server's result
                // message, or the default error text if that message is empty.
                if (response.getResultCode() == 0) {
                    showSuccessDialog();
                } else {
                    showErrorDialog(response.getResult().getResultMessage());
                }
            }

            @Override
            public void handleException(Exception exception) {
                // The exception's detail is dropped; passing null makes showErrorDialog use the
                // default transfer error message.
                showErrorDialog(null);
            }
        });
    }

    /**
     * An empty or null message falls back to transfer_error_message. The continue button's
     * listener is empty, so it only closes the dialog.
     */
    private void showErrorDialog(String errorMessage) {
        final AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(this)
                .setTitle(getResources().getString(R.string.dialog_error))
                .setMessage(TextUtils.isEmpty(errorMessage) ?
                        getString(R.string.transfer_error_message) :
                        errorMessage)
                .setRightButton(getResources().getString(R.string.dialog_continue),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                            }
                        }
                );
        builder.show(getSupportFragmentManager());
    }

    private void showSuccessDialog() {
        final AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(this)
                .setTitle(getResources().getString(R.string.transfer_success_title))
                .setMessage(String.format(getString(R.string.transfer_success_message_format),
                        PaymentUtils.formatAmount(this, amount, true, true),
                        emailText.getText().toString()))
                .setRightButton(getResources().getString(R.string.dialog_continue),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // FLAG_ACTIVITY_CLEAR_TOP means that if AccountActivity is already
                                // in the task, the activities above it, including this one, are
                                // removed.
                                Intent myWalletIntent = new Intent(SubmitNorsaLioTransferActivity.this, AccountActivity.class);
                                myWalletIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(myWalletIntent);
                            }
                        }
                );
        builder.show(getSupportFragmentManager());
    }
}

/*
 * Shows the customer, amount and tax taken from intent extras and lets the user add an invoice
 * number and a note, with a counter out of 50 characters. The send action posts a
 * SendInvoiceRequest in the background for the amount plus tax. A zero result leads to a success
 * dialog, and anything else leads to an error dialog with retry and cancel. Both dialogs end in
 * shareInvoice, which reports through CallbackUrlHelper and opens StartTransactionActivity when
 * that call returns false. requestTimeMillis is set just before each request and passed to the
 * callback.
 */
package com.norsalio.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.norsalio.mobile.R;
import com.norsalio.sdk.mobile.service.merchant.client.MerchantRestClient;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.SendInvoiceRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.SendInvoiceResponse;

import java.io.IOException;

import app.ui.AlertDialogFragment.AlertDialogBuilder;
import service.ServiceCallback;
import service.ServiceExecutor;
import app.payment.util.CallbackUrlHelper;
import app.payment.util.PaymentUtils;

public class SendInvoiceActivity extends NavigationDrawerActivity {

    private String customerFirstName;
    private String customerLastName;
    private String customerContact;
    private long amount;
    private long tax;

    private EditText invoiceNumberField;
    private EditText noteField;
    private TextView remainingCharsView;
    
    private long requestTimeMillis;

    private static final String TAG = SendInvoiceActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflateContent(R.layout.activity_send_invoice);
        // Missing amount or tax extras default to 0, and a tax of 0 hides the tax row.
        amount = getIntent().getLongExtra("amount", 0);
        tax = getIntent().getLongExtra("tax", 0);
        customerFirstName = getIntent().getStringExtra("customer_first_name");
        customerLastName = getIntent().getStringExtra("customer_last_name");
        customerContact = getIntent().getStringExtra("customer_contact_method");

        populateInvoiceViews();
    }

	private void shareInvoice(boolean isSuccess) {
		Intent intent = getIntent();
		// The callback gets the same total that is shown and sent, e.g. amount 1000 and tax 80
		// give 1080.
		long amounttax = amount + tax;
        // The name is built by string concatenation, so a missing name extra shows up as the text
        // null.
        boolean result = CallbackUrlHelper.sendSuccessCallback(this, intent, null, "", amounttax, requestTimeMillis, customerFirstName + " " + customerLastName, isSuccess);
        
        // When the callback helper returns false, the user is taken to the start transaction
        // screen instead.
        if (!result) {
        	openStartTransaction();
        }
        
	}

	private void showSuccessDialog() {
        final AlertDialogBuilder builder = new AlertDialogBuilder(SendInvoiceActivity.this);
					builder.setTitle(getResources().getString(R.string.invoice_success))
							.setMessage(getString(R.string.invoice_success_dialog_message))
							.setRightButton(
									getResources().getString(R.string.dialog_continue),
									new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											shareInvoice(true);
										}

									}).show(getSupportFragmentManager());
	}

    private void openStartTransaction() {
        Intent transactionActivity = new Intent(SendInvoiceActivity.this, StartTransactionActivity.class);
        // CLEAR_TOP makes an existing StartTransactionActivity in the back stack come to the top,
        // and the activities above it, this one included, are finished.
        transactionActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(transactionActivity);
	}

    private void sendInvoiceRequest() {
        if (PaymentUtils.isNetworkConnected(SendInvoiceActivity.this)) {
            ServiceExecutor.execute(this, new ServiceCallback<SendInvoiceResponse>() {

                @Override
                public SendInvoiceResponse executeService() throws IOException {
                	SendInvoiceRequest request = new SendInvoiceRequest();
                    // The request total matches the total shown on screen.
                    request.setAmount(amount + tax);
                    request.setCustomerContactDetails(customerContact);
                    request.setCustomerFirstName(customerFirstName);
                    request.setCustomerLastName(customerLastName);
                    // The invoice number field is read even when it is hidden, so its current text
                    // is sent either way.
                    request.setInvoiceNumber(invoiceNumberField.getText().toString());
                    request.setNotes(noteField.getText().toString());
                    request.setSessionGuid(PaymentUtils.getSessionToken());

                    // The time is taken just before the call and later read by shareInvoice. Each
                    // retry overwrites it.
                    requestTimeMillis = System.currentTimeMillis();
                    return MerchantRestClient.getInstance().sendInvoice(request);
                }

                @Override
                public void onSuccess(SendInvoiceResponse result) {
                    int resultCode = result.getResultCode();

                    if (resultCode == 0) {
                    	showSuccessDialog();
                    } else {
                        // A non-zero result code is inserted into the error title through the
                        // format string.
                        showInvoiceErrorDialog(String.format(getString(R.string.invoice_error_title_format), resultCode));
                    }
                }

                @Override
                public void handleException(Exception e) {
                    // Exceptions are logged and the user may retry or cancel.
                    Log.e(TAG, "Exception while processing SendInvoiceRequest: " + e.getLocalizedMessage(), e);
                    showInvoiceErrorDialog(null);
                }
            });
        } else {
        	showNoConnectionDialog();
        }
    }

    public void onSendInvoice(View v) {
    	sendInvoiceRequest();
    }

    private void populateInvoiceViews() {
        TextView customerNameView = (TextView) findViewById(R.id.customer_name);
        customerNameView.setText(customerFirstName + " " + customerLastName);

        TextView customerMethodView = (TextView) findViewById(R.id.customer_contact_method);
        customerMethodView.setText(customerContact);

        TextView totalView = (TextView) findViewById(R.id.invoice_total);
        setAmountDisplay(amount + tax, totalView);

        TextView amountAfsterFeeView = (TextView) findViewById(R.id.invoice_amount);
        setAmountDisplay(amount, amountAfsterFeeView);

        if (tax == 0) {
            findViewById(R.id.tax_container).setVisibility(View.GONE);
        } else {
            TextView taxView = (TextView) findViewById(R.id.invoice_tax);
            setAmountDisplay(tax, taxView);
        }

        invoiceNumberField = (EditText)findViewById(R.id.field_invoice_number);
        
        if (!PaymentUtils.isInvoiceNumberOn()) {
            invoiceNumberField.setVisibility(View.GONE);
        }
        
        noteField = (EditText)findViewById(R.id.field_note);
        noteField.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {	
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The counter shows the characters left out of 50, e.g. a 12-character note gives
				// 38 of 50.
				remainingCharsView.setText(String.format(getString(R.string.common_fraction_format), 50 - noteField.getText().toString().length(), 50));
			}
		});
        // remainingCharsView is assigned right after the watcher is registered and before any user
        // edit, so the watcher finds it set.
        remainingCharsView = (TextView)findViewById(R.id.remaining_characters);
        remainingCharsView.setText(String.format(getString(R.string.common_fraction_format), 50, 50));
        
    }
    
    /**
     * The title is null for exceptions and holds the result code for server errors.
     */
    private void showInvoiceErrorDialog(String title) {
        AlertDialogBuilder builder = new AlertDialogBuilder(SendInvoiceActivity.this);
        builder.setTitle(title);
        builder.setMessage(getString(R.string.invoice_common_error));
        builder.setNegativeButton(android.R.string.cancel, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel reports a failed invoice through the callback, or falls back to the start
				// transaction screen.
				shareInvoice(false);
			}

		});
        builder.setPositiveButton(R.string.dialog_retry, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Retry sends a new request with the fields as they are now.
				sendInvoiceRequest();
			}
		});
        builder.show(getSupportFragmentManager());
	}

}

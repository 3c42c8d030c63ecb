/*
 * Collects an amount to return on the transaction passed in the "mEvent" extra and sends a
 * void-or-refund request to the merchant service through ServiceExecutor. On result code 0 it
 * takes the amount off the local transaction, saves it, and hands it back as the activity result.
 * The submit button is enabled only while the entered text parses to a positive number.
 * Transactions of type 5, and pending ones, can only be returned in full, so their amount is
 * filled in and locked. Non-zero result codes and exceptions show an error dialog and leave the
 * activity open for another try.
 */
package com.norsalio.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.norsalio.mobile.R;
import com.norsalio.mobile.TSYSApplication;
import com.norsalio.mobile.widget.CustomKeypad;
import com.norsalio.mobile.widget.DecimalEditText;
import com.norsalio.sdk.domain.TransactionEvent;
import com.norsalio.sdk.mobile.service.merchant.client.MerchantRestClient;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.TransactionStatus;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.VoidOrRefundRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.VoidOrRefundResponse;
import com.norsalio.sdk.transaction.DatabaseManager;

import java.io.IOException;
import java.math.BigDecimal;

import app.ui.AlertDialogFragment.AlertDialogBuilder;
import format.AmountFormatter;
import payment.Receipt2;
import service.ServiceCallback;
import service.ServiceExecutor;
import app.payment.util.CurrencyTextWatcher;
import app.payment.util.PaymentUtils;

public class ReturnActivity extends NavigationDrawerActivity {
	
	private DecimalEditText amountInput;
	private Button submitButton;
	private TextView enterAmountText;
	private TransactionEvent transaction;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflateContent(R.layout.activity_return);
		setTitleText(getString(R.string.title_activity_return));
		TSYSApplication.getInstance().trackScreen("TransactionDetails-Return");
		
		// The transaction must be present, since onCreate and the click handler call its getters
		// directly.
		transaction = getIntent().getParcelableExtra("mEvent");
		
		keypad = (CustomKeypad) findViewById(R.id.keypad);
		enterAmountText = (TextView) findViewById(R.id.return_enter_amount_text);
		amountInput = (DecimalEditText) findViewById(R.id.return_amount_value);
		submitButton = (Button) findViewById(R.id.return_button);
		
		amountInput.addRunnable(new Runnable () {
			@Override
			public void run() {
				keypad.showKeypad(amountInput);
			}			
		});
		// This watcher is added before the one below, so for each edit it runs first and the
		// enable check reads the text after it.
		amountInput.addTextChangedListener(new CurrencyTextWatcher(amountInput, new BigDecimal("999999.99"), false, true, this));
		amountInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}
			
			@Override
			public void afterTextChanged(Editable s) {
				long originalAmt = 0;
				
				try {
					// If parsing fails, originalAmt stays 0, so the button is disabled for any
					// text that does not parse to a positive count.
					originalAmt = Long.parseLong(AmountFormatter.removeFormatting(s.toString()));
				} catch (NumberFormatException e) {
					
				}
				
				if(originalAmt > 0) {
					submitButton.setEnabled(true);
				}else {
					submitButton.setEnabled(false);
				}
			}
		});
		
		
		// Setting "0" also runs both watchers, and the explicit disable after it makes the initial
		// state clear.
		amountInput.setText("0");
		submitButton.setEnabled(false);
		// For these transactions the amount shown is amount plus tip minus fee, e.g. 1000 + 200 -
		// 50 = 1150, and the field, keypad and prompt are taken away so that only this full amount
		// can be sent.
		if (transaction.getTransactionType() == 5 || transaction.getNorsaLioStatus() == TransactionStatus.NORSALIO_STATUS_PENDING) {
			amountInput.setText(PaymentUtils.formatAmount(this, transaction.getAmount() + transaction.getTip() - transaction.getFee(), false, true));
			amountInput.setEnabled(false);
			submitButton.setEnabled(true);
			keypad.hideKeypad();
			enterAmountText.setVisibility(View.GONE);
		}
		// The caller picks the button label through this extra.
		submitButton.setText(getIntent().getStringExtra("extra_return_button_title"));
	}	
		
	public void onReturnClicked(View view) {
		if (PaymentUtils.isNetworkConnected(this)) {
			Log.v("ReturnActivity", "TransactionID = " + transaction.getTransactionId());
	        
			// The displayed number is scaled to cents and rounded, so 12.34 gives 1234 even if the
			// double product comes out as 1233.9999.
			final Long amount = Math.round(amountInput.getNumber() * 100.0);
			Receipt2 event;
			// Only the analytics label depends on the status: completed transactions log
			// RefundButton and all others log VoidButton.
			if (transaction.getNorsaLioStatus() == TransactionStatus.NORSALIO_STATUS_COMPLETED) {
				event = new Receipt2("TransactionDetails-Return", "TransactionDetails-Return", "RefundButton");
			} else {
				event = new Receipt2("TransactionDetails-Return", "TransactionDetails-Return", "VoidButton");
			}
			
			event.withTimestamp(transaction.getReturnedAmount());
			TSYSApplication.getInstance().trackEvent(event);
	
			ServiceExecutor.execute(this, new ServiceCallback<VoidOrRefundResponse>() {
	
				@Override
				public VoidOrRefundResponse executeService() throws IOException {
					final VoidOrRefundRequest request = new VoidOrRefundRequest();
					request.setSessionGuid(PaymentUtils.getSessionToken());
					// The cents are narrowed to int, which holds the keypad's 999999.99 cap
					// (99999999 cents).
					request.setAmount(amount.intValue());
					request.setInvoiceNumber(transaction.getInvoice());
					// The transaction ID must be a decimal integer string, or parseInt throws.
					request.setAttemptNumber(Integer.parseInt(transaction.getTransactionId()));
					final MerchantRestClient client = MerchantRestClient.getInstance();
					
					return client.voidOrRefund(request);
				}
	
				@Override
				public void onSuccess(VoidOrRefundResponse response) {
					if (response.getResultCode() == 0) {
						// A returned amount beyond the base amount is taken from the sales tax, then from the tip
						transaction.setAmount(transaction.getAmount() - amount);
						// Example: amount 500, tax 100, tip 200 and a return of 650 give amount
						// -150, then tax -50 with amount 0, then tip 150 with tax 0.
						if (transaction.getAmount() < 0) {
							transaction.setSalesTax(transaction.getAmount() + transaction.getSalesTax());
							transaction.setAmount(0L);
							if (transaction.getSalesTax() < 0) {
								transaction.setTip(transaction.getSalesTax() + transaction.getTip());
								transaction.setSalesTax(0L);
								if (transaction.getTip() < 0) {
									transaction.setTip(0L);
								}
							}
						}
						// The returned amount is a running total over all returns on this
						// transaction.
						transaction.setReturnedAmount(amount + transaction.getReturnedAmount());
						// Type 5 transactions have their amount and fee zeroed after the return,
						// without the status change. Other types get status 3 only when amount,
						// tip and tax all reach zero, and a pending one is then marked
						// void/refund.
						if (transaction.getTransactionType() == 5) {
							transaction.setAmount(0L);
							transaction.setFee(0L);
						} else if (transaction.getAmount() == 0 && transaction.getTip() == 0 && transaction.getSalesTax() == 0) {
							transaction.setStatus(3);
							if (transaction.getNorsaLioStatus().equals(
									TransactionStatus.NORSALIO_STATUS_PENDING)) {
								transaction
										.setNorsaLioStatus(TransactionStatus.NORSALIO_STATUS_VOID_REFUND);
							}
						}
						// The activity closes once the save is done, also when it fails: the server
						// has taken the return, and staying open would offer to send it again.
						DatabaseManager.getInstance().saveTransaction(transaction, new DatabaseManager.DatabaseOperationListener() {
							
							@Override
							public void onError() {
								finishWithResult();
							}
							
							@Override
							public void onComplete(Long... ids) {
								finishWithResult();
							}
							
							@Override
							public void onComplete() {
								finishWithResult();
							}
							
							private void finishWithResult() {
								Intent returnIntent = new Intent();
								returnIntent.putExtra("mEvent", transaction);
								setResult(RESULT_OK, returnIntent);
								finish();				
							}
						});
					} else {
						// The server's code goes into the dialog title and its message into the
						// body. The transaction is left unchanged, so the user can try again.
						String resCode = Integer.toString(response.getResultCode());
						String resMessage = response.getResult().getResultMessage();
						
						final AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(ReturnActivity.this);
						dialogBuilder.setTitle(getResources().getString(R.string.dialog_error) + " " + resCode)
						.setRightButton(getResources().getString(R.string.dialog_continue), null)
						.setMessage(resMessage)
						.show(getSupportFragmentManager());
					}
				}
	
				@Override
				public void handleException(Exception e) {
					// Exceptions from the request show a generic web service error, and the
					// transaction is not modified.
					PaymentUtils.showErrorDialogResource(ReturnActivity.this,
							getSupportFragmentManager(), R.string.dialog_webservice_error);				
				}
	
			});
		} else {
			// Without a connection no request is made and no analytics event is sent.
			Toast.makeText(this, "Please connect to the internet and try again.", Toast.LENGTH_SHORT).show();
		}
    }

}

/*
 * Transfers money from the merchant account to a bank account. On creation it wires a currency
 * amount field, capped at 999999.99 and driven by a custom keypad, that enables submit only for a
 * parsed amount above zero, then it loads account data. That data fills the balance, fee,
 * available amount and destination account texts and sets the minimum and maximum limits in cents.
 * On submit, the entered amount in cents is checked against those limits: an out-of-range amount
 * shows a dialog, and anything else sends a transfer request. The outcome appears in a dialog
 * whose OK closes the screen.
 */
package com.norsalio.mobile.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norsalio.mobile.R;
import com.norsalio.mobile.TSYSApplication;
import com.norsalio.mobile.widget.CustomKeypad;
import com.norsalio.mobile.widget.DecimalEditText;
import com.norsalio.sdk.mobile.service.merchant.client.MerchantRestClient;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.GetAccountDataForTransferRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.GetAccountDataForTransferResponse;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.TransferFundsToBankRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.TransferFundsToBankResponse;

import java.io.IOException;
import java.math.BigDecimal;

import app.payment.util.CurrencyTextWatcher;
import app.payment.util.PaymentUtils;
import app.ui.AlertDialogFragment.AlertDialogBuilder;
import format.AmountFormatter;
import service.ServiceCallback;
import service.ServiceExecutor;

public class TransferActivity extends NavigationDrawerActivity {

    private DecimalEditText amountEditText;
    private Button submitButton;
    private TextView balanceText;
    private TextView feeText;
    private TextView availableText;
    private TextView accountText;
    /**
     * Limits in cents set by loadAccountData. Both are 0 until it succeeds, so before then any
     * positive amount is rejected with the no-money message.
     */
    private long minimumAmount;
    private long maximumAmount;

    // ----------------------------------------
    // Lifecycle Methods
    // ----------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inflateContent(R.layout.activity_transfer);

        TSYSApplication.getInstance().trackScreen("TransferFunds");

        submitButton = (Button) findViewById(R.id.button_submit);
        balanceText = (TextView) findViewById(R.id.balance_text);
        feeText = (TextView) findViewById(R.id.fee_text);
        availableText = (TextView) findViewById(R.id.amount_available_text);
        accountText = (TextView) findViewById(R.id.transfer_to_text);
        amountEditText = (DecimalEditText) findViewById(R.id.amount_edit_text);
        // keypad is not declared in this class; the field's runnable opens it for this field.
        keypad = (CustomKeypad) findViewById(R.id.keypad);

        amountEditText.addRunnable(new Runnable() {
            @Override
            public void run() {
                keypad.showKeypad(amountEditText);
            }
        });

        // Currency formatting with a 999999.99 cap; the remaining flags are passed through as is.
        amountEditText.addTextChangedListener(
            new CurrencyTextWatcher(amountEditText, new BigDecimal("999999.99"), false, true, this));

        amountEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Strips formatting and parses what is left. Text that cannot be parsed stays 0,
                // which keeps submit disabled, and any positive value enables it.
                long amount = 0;
                try {
                    amount = Long.parseLong(AmountFormatter.removeFormatting(s.toString()));
                } catch (NumberFormatException ex) {
                    // do nothing
                }
                submitButton.setEnabled(amount > 0);
            }
        });

        // Setting 0 runs both watchers, so submit starts disabled.
        amountEditText.setText("0"); // Start with 0

        loadAccountData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any menu items.
        return true;
    }

    // ----------------------------------------
    // Public Methods
    // ----------------------------------------

    public void submitButton_onClick(View view) {

        // getNumber is in currency units, so multiplying by 100 gives cents that can be compared
        // with the limits, e.g. 12.5 becomes 1250.0. This check uses the unrounded double, and the
        // request rounds separately.
        double amount = amountEditText.getNumber() * 100;

        if (amount < minimumAmount || amount > maximumAmount) {

            String message;

            // A non-positive maximum means nothing can be transferred, so no range is quoted;
            // otherwise the message lists the formatted minimum and maximum.
            if (maximumAmount <= 0) {
                message = getString(R.string.transfer_invalid_text_no_money);
            } else {

                message = getString(R.string.transfer_invalid_text);

                message += " " + PaymentUtils.formatAmount(this, minimumAmount, false, true);
                message += " and ";
                message += PaymentUtils.formatAmount(this, maximumAmount, false, true);
            }

            AlertDialogBuilder builder = new AlertDialogBuilder(TransferActivity.this);

            builder.setTitle(R.string.transfer_invalid_title);

            builder.setMessage(message);

            builder.setPositiveButton(R.string.OK, null);

            builder.show(getSupportFragmentManager());

        } else {

            transferFundsToBank();
        }
    }

    // ----------------------------------------
    // Private Methods
    // ----------------------------------------

    private void loadAccountData() {

        // A nonzero result code leaves the limits and texts unchanged; an exception only shows the
        // web service error dialog.
        ServiceExecutor.execute(TransferActivity.this, new ServiceCallback<GetAccountDataForTransferResponse>() {

            @Override
            public GetAccountDataForTransferResponse executeService() throws IOException {
                GetAccountDataForTransferRequest getRequest = new GetAccountDataForTransferRequest();

                getRequest.setSessionGuid(PaymentUtils.getSessionToken());

                return MerchantRestClient.getInstance().getAccountDataForTransfer(getRequest);
            }

            @Override
            public void onSuccess(GetAccountDataForTransferResponse response) {

                if (response.getResultCode() == 0) {

                    final long currentAccountBalance = response.getCurrentAccountBalance();
                    final long transferFee = response.getTransferFee();

                    maximumAmount = response.getAvailableToTransfer();
                    // A negative available amount is clamped to 0.
                    maximumAmount = maximumAmount < 0 ? 0 : maximumAmount;

                    minimumAmount = response.getMinimumTransferAmount();

                    // If the balance cannot cover the minimum transfer plus the fee, nothing can be transferred.
                    if (currentAccountBalance < minimumAmount + transferFee) {
                        // For example, with a balance of 1000, a minimum of 500 and a fee of 600,
                        // 1000 < 1100 sets both limits to 0.
                        minimumAmount = 0;
                        maximumAmount = 0;
                    }

                    final String currentBalanceFormatted = PaymentUtils.formatAmount(getApplicationContext(), currentAccountBalance, true, true);
                    final String transferFeeFormatted = PaymentUtils.formatAmount(getApplicationContext(), transferFee, true, true);
                    final String maximumAmountFormatted = PaymentUtils.formatAmount(getApplicationContext(), maximumAmount, true, true);
                    final String accountNumber = response.getAccountNumber();

                    balanceText.setText(currentBalanceFormatted);
                    feeText.setText(transferFeeFormatted);
                    availableText.setText(maximumAmountFormatted);
                    accountText.setText(accountNumber);
                }
            }

            @Override
            public void handleException(Exception ex) {
                PaymentUtils.showErrorDialogResource(TransferActivity.this, getSupportFragmentManager(), R.string.dialog_webservice_error);
            }
        });
    }

    private void transferFundsToBank() {

        ServiceExecutor.execute(TransferActivity.this, new ServiceCallback<TransferFundsToBankResponse>() {

            @Override
            public TransferFundsToBankResponse executeService() throws IOException {

                // The amount is read from the field again here instead of being passed from the
                // validation in submitButton_onClick.
                TransferFundsToBankRequest transferFundsToBankRequest = new TransferFundsToBankRequest();

                transferFundsToBankRequest.setSessionGuid(PaymentUtils.getSessionToken());
                // Round to whole cents so values like 1.15 are not truncated to 114
                final int amount = (int) Math.round(amountEditText.getNumber() * 100);
                transferFundsToBankRequest.setAmount(amount);

                return MerchantRestClient.getInstance().transferFundsToBank(transferFundsToBankRequest);
            }

            @Override
            public void onSuccess(TransferFundsToBankResponse response) {

                final AlertDialogBuilder builder = new AlertDialogBuilder(TransferActivity.this);

                builder.setTitle(R.string.transfer_status_title);

                // OK finishes the screen whether the transfer succeeded or failed.
                builder.setPositiveButton(R.string.OK, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

                if (response.getResultCode() == 0) {
                    builder.setMessage(R.string.transfer_success_text);
                } else {
                    // On failure the title is replaced and the server's result message is shown.
                    builder.setTitle(R.string.dialog_error);
                    builder.setMessage(response.getResult().getResultMessage());
                }

                builder.show(getSupportFragmentManager());
            }

            @Override
            public void handleException(Exception ex) {
                // A request exception shows the generic web service error and keeps the screen
                // open.
                PaymentUtils.showErrorDialogResource(TransferActivity.this, getSupportFragmentManager(), R.string.dialog_webservice_error);
            }

        });
    }
}

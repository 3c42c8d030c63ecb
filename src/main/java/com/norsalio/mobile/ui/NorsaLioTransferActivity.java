/*
 * Shows a transfer-amount screen that loads the merchant's account data in the background, shows
 * the formatted current balance, and lets the user type an amount on a custom keypad. Two text
 * watchers run on every edit: the first handles the currency input and the second enables the next
 * button only for a positive amount. Pressing next converts the entered value to hundredths and
 * passes it to NewAccountActivity.
 */
package com.norsalio.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.norsalio.mobile.R;
import com.norsalio.mobile.widget.CustomKeypad;
import com.norsalio.mobile.widget.DecimalEditText;
import com.norsalio.sdk.mobile.service.merchant.client.MerchantRestClient;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.GetAccountDataForTransferRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.GetAccountDataForTransferResponse;

import java.io.IOException;
import java.math.BigDecimal;

import format.AmountFormatter;
import service.ServiceCallback;
import service.ServiceExecutor;
import app.payment.util.CurrencyTextWatcher;
import app.payment.util.PaymentUtils;

public class NorsaLioTransferActivity extends NavigationDrawerActivity
{
    private DecimalEditText amountEditText;
    private TextView availableText;
    private CustomKeypad keypad3;

    private Button nextButton;
    /**
     * Raised to zero when the server reports a negative value. It is zeroed together with
     * minimumTransferAmount when the balance cannot cover the minimum plus the fee.
     */
    private long availableToTransfer;
    private long minimumTransferAmount;

    /**
     * Runs the request through ServiceExecutor: executeService makes the network call, then
     * onSuccess or handleException receives the outcome. Only result code 0 updates the fields and
     * the balance label; any other code leaves them as they were.
     */
    private void loadAccountData()
    {
        ServiceExecutor.execute(this, new ServiceCallback<GetAccountDataForTransferResponse>()
        {
            @Override
            public GetAccountDataForTransferResponse executeService() throws IOException
            {
                GetAccountDataForTransferRequest request = new GetAccountDataForTransferRequest();
                request.setSessionGuid(PaymentUtils.getSessionToken());
                return MerchantRestClient.getInstance().getAccountDataForTransfer(request);
            }

            @Override
            public void onSuccess(GetAccountDataForTransferResponse response)
            {
                if(response.getResultCode() == 0)
                {
                    int totalBalance = response.getCurrentAccountBalance();
                    int transferFee = response.getTransferFee();
                    availableToTransfer = response.getAvailableToTransfer();
                    availableToTransfer = availableToTransfer < 0 ? 0 : availableToTransfer;
                    minimumTransferAmount = response.getMinimumTransferAmount();
                    // Example: a balance of 500, a minimum of 1000 and a fee of 50 give 500 <
                    // 1050, so both the minimum and the available amount become 0.
                    if(totalBalance < minimumTransferAmount + transferFee)
                    {
                        minimumTransferAmount = 0;
                        availableToTransfer = 0;
                    }
                    String balance = PaymentUtils.formatAmount(getApplicationContext(), totalBalance, true, true);
                    availableText.setText(balance);
                }
            }

            @Override
            public void handleException(Exception ex)
            {
                PaymentUtils.showErrorDialogResource(NorsaLioTransferActivity.this,
                        getSupportFragmentManager(), R.string.dialog_webservice_error);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        inflateContent(R.layout.activity_norsalio_transfer);
        // Keeps the system keyboard hidden, since input comes from the CustomKeypad shown through
        // the runnable registered below.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        availableText = (TextView) findViewById(R.id.amount_available_text);
        amountEditText = (DecimalEditText) findViewById(R.id.amount_edit_text);
        nextButton = (Button) findViewById(R.id.button_next);
        keypad3 = (CustomKeypad) findViewById(R.id.keypad);

        nextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Converts the decimal text to hundredths. For 12.34 this gives 1234 even if the
                // floating-point product lands slightly off a whole number, because Math.round
                // picks the nearest long.
                Long transferAmount = Math.round(Double.valueOf(amountEditText.getNumber()) * 100);
                Intent newAccountIntent = new Intent(NorsaLioTransferActivity.this, NewAccountActivity.class);
                // Sent as an int in hundredths under the key TransferAmount.
                newAccountIntent.putExtra("TransferAmount", transferAmount.intValue());
                startActivity(newAccountIntent);
            }
        });

        amountEditText.addRunnable(new Runnable()
        {
            @Override
            public void run()
            {
                keypad3.showKeypad(amountEditText);
            }
        });

        // Added first, so it is called before the enabling watcher below for each change.
        amountEditText.addTextChangedListener(new CurrencyTextWatcher(amountEditText,
                new BigDecimal("999999.99"), false, true, this));

        amountEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                long amount = 0;
                try
                {
                    // Text that does not parse after the formatting is removed leaves amount at 0,
                    // which disables the button.
                    amount = Long.parseLong(AmountFormatter.removeFormatting(editable.toString()));
                }
                catch(NumberFormatException ex) { }
                final boolean enable = amount > 0;
                nextButton.setEnabled(enable);
            }
        });

        // Set after both watchers are attached, so that both run for the starting text.
        amountEditText.setText("0");

        // Started only after the views have been looked up, because onSuccess writes to
        // availableText.
        loadAccountData();
    }
}

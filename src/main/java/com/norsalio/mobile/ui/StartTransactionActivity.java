/*
 * Lets the user type a sale amount on an on-screen keypad and, when Next is pressed, starts the
 * payment with that amount and a computed tax. onCreate puts two text watchers on the amount
 * field. One formats the currency input; the other enables Next only while the parsed amount is
 * above zero. nextButtonPressed branches on the transaction in CurrentTransactionHolder. A pending
 * transaction of type 4 gets the amount and tax written into it and goes straight to the
 * processing step. Otherwise the holder is cleared and the user goes on to reader selection or
 * payment. Intents returned under request codes 123 and 124 are launched again from
 * onActivityResult.
 */
package com.norsalio.mobile.ui;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import com.norsalio.mobile.R;
import com.norsalio.mobile.TSYSApplication;
import com.norsalio.mobile.widget.CustomKeypad;
import com.norsalio.mobile.widget.DecimalEditText;
import com.norsalio.sdk.transaction.utils.LogHelper;

import format.AmountFormatter;
import payment.TransactionData2;
import flow.PaymentStep;
import app.payment.util.CurrencyTextWatcher;
import app.payment.util.CurrentTransactionHolder;
import app.payment.util.PaymentUtils;
import app.ui.AlertDialogFragment;

import java.math.BigDecimal;

public class StartTransactionActivity extends NavigationDrawerActivity {
    private final static String TAG = StartTransactionActivity.class.getSimpleName();
    private Button nextButton;
    private DecimalEditText amountEditText;

    @Override
    public void onResume(){
        super.onResume();
        // Runs on every return to the screen, so the system keyboard stays hidden and the custom
        // keypad remains the way to enter the amount.
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * On Yes the whole task is moved to the background rather than finished, so this activity and
     * its back stack stay alive.
     */
    public void cancelButtonPressed(View view) {
        AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(this);
        builder.setTitle(R.string.dialog_cancel_transaction_message_text);
        builder.setNegativeButton(R.string.dialog_no, null);
        builder.setPositiveButton(R.string.dialog_yes, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), StoredActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                moveTaskToBack(true);
            }
        });
        builder.show(this.getSupportFragmentManager());
    }

    /**
     * The tax rate is a percentage, and it counts only when the tax setting is on. Tax is taken
     * out of the entered total, not added to it: the amount sent on is the entered total
     * unchanged.
     */
    public void nextButtonPressed(View view) {
        double taxRate;
        if(PaymentUtils.getCurrentSettings().isSettingsTaxRateOn()) {
            taxRate = PaymentUtils.getTaxRate(this).doubleValue();
        } else {
            taxRate = 0;
        }
        long totalCents = PaymentUtils.parseCents(amountEditText.getText().toString());
        // Example: a total of 1000 cents at a rate of 8.25 gives 1000 * 0.0825 = 82.5, which
        // Math.round turns into 83 tax cents.
        long taxCents = Math.round(totalCents * (taxRate/100));
        // A default reader of -1 sends the user to SelectReaderActivity first, but only when
        // mobile swipe is available.
        int useReader = PaymentUtils.getCurrentSettings().getDefaultReader();
        Intent intent;

        // A stored card transaction is already pending
        TransactionData2 receipt = CurrentTransactionHolder.get();
        if(receipt != null && receipt.getTransactionType() == 4) {
            receipt.setAmount(totalCents);
            receipt.setTax(taxCents);
            intent = new Intent(StartTransactionActivity.this, PaymentActivity.class);
            intent.putExtra("payment_step", PaymentStep.Process);
            intent.putExtra("paying_by_tokenized_card", true);
            intent.putExtra("amount", totalCents);
            intent.putExtra("tax", taxCents);
            // The result comes back under request code 124, and onActivityResult launches the
            // returned intent without waiting for a result.
            startActivityForResult(intent, 124);
        }
        else { //Regular flow
            // Clears any earlier transaction so the next screen starts from a new one instead of
            // reusing stale state.
            CurrentTransactionHolder.clear();
            if (PaymentUtils.isMobileCardSwipeAvailable() && useReader == -1) {
                intent = new Intent(StartTransactionActivity.this, SelectReaderActivity.class);

            } else {
                intent = new Intent(StartTransactionActivity.this, PaymentActivity.class);
            }
            intent.putExtra("amount", totalCents);
            intent.putExtra("tax", taxCents);
            // These extras are copied after amount and tax, so an incoming "amount" or "tax" extra
            // with the same key replaces the computed value.
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                intent.putExtras(extras);
            }
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogHelper.write(TAG, "onActivityResult()");
        super.onActivityResult(requestCode, resultCode, data);

        if (data != null) {
            if(requestCode == 123) {
                startActivityForResult(data, 124);
            } else if (requestCode == 124) {
                startActivity(data);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflateContent(R.layout.activity_start_transaction);
        TSYSApplication.getInstance().trackScreen("ProcessPayment");
        amountEditText = (DecimalEditText)findViewById(R.id.amount_edit_text);
        keypad = (CustomKeypad)findViewById(R.id.keypad);
        nextButton = (Button)findViewById(R.id.next_button);
        Button cancelButton = (Button)findViewById(R.id.button_cancel);
        // Show the cancel button when the flow was started from a URL scheme
        if(getIntent().getBooleanExtra("url_scheme_flow", false)) {
            cancelButton.setVisibility(View.VISIBLE);
        }

        amountEditText.setClickable(false);
        amountEditText.setLongClickable(false);
        amountEditText.setText(R.string.register_keypad_zero);
        amountEditText.addRunnable(new Runnable() {
            public void run() {
                keypad.showKeypad(amountEditText);
            }
        });

        // Caps the entered amount at 999999.99.
        CurrencyTextWatcher watcher = new CurrencyTextWatcher(amountEditText, new BigDecimal("999999.99"), false, 0, StartTransactionActivity.this);

        amountEditText.addTextChangedListener(watcher);
        TextWatcher buttonStateWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // If the stripped text does not parse as a long, the total stays 0, which disables
                // Next.
                long totalCents = 0;

                try {
                    String formattedValue = AmountFormatter.removeFormatting(s.toString());
                    totalCents = Long.parseLong(formattedValue);
                } catch (NumberFormatException n) {
                    LogHelper.write(TAG, n);
                }

                if (totalCents > 0) {
                    nextButton.getBackground().setColorFilter(null);
                    nextButton.setTextColor(ContextCompat.getColor(StartTransactionActivity.this, android.R.color.white));
                    nextButton.setEnabled(true);
                } else {
                    nextButton.getBackground().setColorFilter(ContextCompat.getColor(StartTransactionActivity.this, R.color.half_transparent_white), PorterDuff.Mode.MULTIPLY);
                    nextButton.setTextColor(ContextCompat.getColor(StartTransactionActivity.this, R.color.half_transparent_white));
                    nextButton.setEnabled(false);
                }

                // Exposes the raw cent value as the accessibility description.
                amountEditText.setContentDescription(String.valueOf(totalCents));
            }
        };

        amountEditText.addTextChangedListener(buttonStateWatcher);

        // Reset the amount to zero
        if (!TextUtils.isEmpty(amountEditText.getText().toString())) {
            // The watchers are already attached, so this reset also runs the button-state watcher
            // and greys out Next.
            amountEditText.setText("0");
        }

        nextButton.setEnabled(false);
        if(getIntent().getBooleanExtra("url_scheme_flow", false)) {
            keypad.setVisibility( View.GONE );
            // In the URL scheme flow the amount comes from the "url_amount" extra, converted to
            // cents. The keypad is hidden and the field disabled, so that amount cannot be edited.
            amountEditText.setText(String.valueOf(PaymentUtils.parseCents(getIntent().getStringExtra("url_amount"))));
            amountEditText.setEnabled(false);
        }
        if(!TextUtils.isEmpty(getIntent().getStringExtra("launch_url"))){
            // Opens the URL as a browsable VIEW intent. Clearing the component and selector leaves
            // the target to the system's URL resolution.
            Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getIntent().getStringExtra("launch_url")));
            launchIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            launchIntent.setComponent(null);
            launchIntent.setSelector(null);
            startActivity(launchIntent);
            // Removed so that later reads of this intent, including the extras nextButtonPressed
            // forwards, no longer carry the URL.
            getIntent().removeExtra("launch_url");
        }

    }

}

/*
 * Reads the shared current transaction and builds one tip button per enabled percentage option.
 * Every choice, whether preset, custom or none, goes through applyTip. applyTip stores the tip on
 * that transaction and then either finishes with RESULT_OK or opens the signature screen and
 * passes its result back.
 */
package com.norsalio.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norsalio.mobile.R;
import com.norsalio.sdk.transaction.utils.LogHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import app.payment.util.CurrentTransactionHolder;
import app.payment.util.PaymentUtils;
import payment.TransactionData2;

/**
 * Lets the customer add a tip to the current sale. The tip options come from the tip settings; a
 * percentage applies to the sale amount. Started by the Process step with request 500 (stored
 * card) or 501 (card read or keyed); for 501 the signature screen follows when the sale needs one
 * and its result is handed back as this screen's result.
 */
public class AddTipActivity extends NavigationDrawerActivity {
    private static final String TAG = AddTipActivity.class.getSimpleName();
    private static final int REQUEST_SIGNATURE = 1;

    private TransactionData2 transactionData;
    private EditText customTipText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflateContent(R.layout.activity_add_tip);
        transactionData = CurrentTransactionHolder.get();
        // Without a current transaction the screen closes at once, and the return keeps the rest
        // of onCreate from touching the null reference.
        if (transactionData == null) {
            LogHelper.write(TAG, "No transaction to add a tip to");
            finish();
            return;
        }
        setAmountDisplay(transactionData.getTotal(), (TextView) findViewById(R.id.tip_total_value_text));

        LinearLayout options = findViewById(R.id.tip_options);
        customTipText = findViewById(R.id.tip_custom_value);
        JSONArray tips = PaymentUtils.getTipOptions();
        // A null options array skips the loop, leaving only the custom and no-tip buttons.
        for (int i = 0; tips != null && i < tips.length(); i++) {
            JSONObject option = tips.optJSONObject(i);
            // Only entries whose toggle flag is true are shown; missing or malformed entries are
            // skipped.
            if (option == null || !option.optBoolean("toggle")) {
                continue;
            }
            String label = option.optString("amount");
            if (label.endsWith("%")) {
                // Rounds amount times percent over 100: an amount of 2500 with "15%" gives 375,
                // and "12.5%" gives 312.5 rounded to 313; a label like "abc%" makes parseDouble
                // throw.
                final long tip = Math.round(transactionData.getAmount() * Double.parseDouble(label.replace("%", "").trim()) / 100);
                Button button = (Button) getLayoutInflater().inflate(R.layout.tip_option_button, options, false);
                button.setText(label + "  " + PaymentUtils.formatAmount(this, tip, true, true));
                // Each button captures its own final tip value, computed once when the screen was
                // built.
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        applyTip(tip);
                    }
                });
                options.addView(button);
            } else {
                // Any enabled entry without a percent sign only reveals the custom entry field;
                // its amount is not used.
                findViewById(R.id.tip_custom_layout).setVisibility(View.VISIBLE);
            }
        }

        findViewById(R.id.btn_tip_custom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyTip(PaymentUtils.parseCents(customTipText.getText().toString()));
            }
        });
        findViewById(R.id.btn_no_tip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No tip goes through the same path as a chosen tip, so the signature step still
                // follows when required.
                applyTip(0);
            }
        });
    }

    private void applyTip(long tip) {
        transactionData.setTip(tip);
        Intent intent = getIntent();
        // Both extras default to false, so the signature screen opens only when the caller set
        // both.
        if (intent.getBooleanExtra("tip_for_msr_emv_manual", false) && intent.getBooleanExtra("signature_allowed", false)) {
            Intent signature = new Intent(this, SignatureActivity.class);
            if (intent.getExtras() != null) {
                signature.putExtras(intent.getExtras());
            }
            startActivityForResult(signature, REQUEST_SIGNATURE);
        } else {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SIGNATURE) {
            // Passes the signature screen's result code and data through unchanged, whatever that
            // screen returned.
            setResult(resultCode, data);
            finish();
        }
    }
}

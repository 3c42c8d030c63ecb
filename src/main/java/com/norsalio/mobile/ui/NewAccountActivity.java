/*
 * Checks the recipient name and email only when Next is pressed and starts the submit screen only
 * if both pass. Invalid input has no visible effect, because validateAndProceed has no else
 * branch.
 */
package com.norsalio.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.payment.util.PaymentUtils;
import com.norsalio.mobile.R;

/**
 * Collects a recipient name and email for a transfer whose amount arrives in the TransferAmount
 * extra, then passes all three to SubmitNorsaLioTransferActivity.
 */
public class NewAccountActivity extends NavigationDrawerActivity {

    /**
     * Defaults to 0 when the extra is missing. The same value is shown as both the amount and the
     * total.
     */
    private int transferAmount;
    private EditText recipientNameEditText;
    private EditText recipientEmailEditText;

    private void launchSubmitTransfer() {
        Intent intent = new Intent(NewAccountActivity.this, SubmitNorsaLioTransferActivity.class);

        intent.putExtra("TransferAmount", transferAmount);
        intent.putExtra("TransferName", recipientNameEditText.getText().toString().trim());
        intent.putExtra("TransferEmail", recipientEmailEditText.getText().toString().trim());

        startActivity(intent);
    }

    private boolean isEmailValid()
    {
        String emailValue = recipientEmailEditText.getText().toString().trim();
        // Trimmed first, so surrounding spaces do not make Patterns.EMAIL_ADDRESS reject an
        // otherwise valid address.
        return !emailValue.isEmpty() && Patterns.EMAIL_ADDRESS.matcher(emailValue).matches();
    }

    private void validateAndProceed()
    {
        // && short-circuits, so the email is not checked when the name fails.
        if ( isNameValid() && isEmailValid())
        {
            launchSubmitTransfer();
        }
    }

    private boolean isNameValid()
    {
        String nameValue = recipientNameEditText.getText().toString().trim();
        // The trimmed name needs at least four characters: "Ann" (3) fails, while "Anna" (4)
        // passes.
        return nameValue.length() > 3;
    }

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        inflateContent(R.layout.activity_new_account);

        transferAmount = getIntent().getIntExtra("TransferAmount", 0);

        TextView transferAmountTextView = (TextView) findViewById(R.id.amount_value_text);
        TextView totalTextView = (TextView) findViewById(R.id.total_value_text);
        recipientNameEditText = (EditText) findViewById(R.id.recipient_name);
        recipientEmailEditText = (EditText) findViewById(R.id.recipient_email);
        Button nextButton = (Button) findViewById(R.id.button_next);

        transferAmountTextView.setText(PaymentUtils.formatAmount(NewAccountActivity.this, transferAmount, true, true));
        totalTextView.setText(PaymentUtils.formatAmount(NewAccountActivity.this, transferAmount, true, true));

        nextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                validateAndProceed();
            }
        });
    }
}

package com.norsalio.mobile.ui;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.norsalio.mobile.R;
import com.norsalio.mobile.TSYSApplication;

import app.payment.util.PaymentUtils;
import app.ui.AlertDialogFragment;
import payment.Receipt2;

/**
 * Asks for an optional alphanumeric event ID. Both Next and Skip go to payment when the default
 * reader qualifies, and to reader selection otherwise.
 */
public class EventIdActivity extends NavigationDrawerActivity {

    private static final String logTag = EventIdActivity.class.getSimpleName();

    private EditText eventIdEditText;
    private Button nextButton;

    /**
     * Stores the id (null when the field was empty) and clears the skip flag. The extra is set
     * only for a non-empty id.
     */
    private void proceedWithEventId(String eventId) {

        // Write event ID into user settings
        PaymentUtils.setEventId(eventId);
        PaymentUtils.setSkipEventId(false);

        Intent paymentOrSelectReaderIntent;

        if (hasPaymentReader()) {
            paymentOrSelectReaderIntent = new Intent(EventIdActivity.this, PaymentActivity.class);
        } else {
            paymentOrSelectReaderIntent = new Intent(EventIdActivity.this, SelectReaderActivity.class);
        }

        // Only flag the event ID when one has actually been provided
        if (!(TextUtils.isEmpty(eventId))) {
            paymentOrSelectReaderIntent.putExtra("extra_should_set_event_id", true);
        }

        startActivity(paymentOrSelectReaderIntent);
    }

    /**
     * Only default reader values 0 and 1 count as a payment reader. -1 (none) and any value of 2
     * or more go to reader selection.
     */
    private boolean hasPaymentReader() {
        int defaultReader = PaymentUtils.getCurrentSettings().getDefaultReader();
        return (defaultReader != -1) &&
                (defaultReader < 2);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflate the layout into the content area
        inflateContent(R.layout.activity_event_id);

        // Track the event ID screen
        TSYSApplication.getInstance().trackScreen("EventId");

        // Menu option buttons
        ImageView transactionButton = (ImageView) findViewById(R.id.transaction);
        ImageView settingsButton = (ImageView) findViewById(R.id.settings);

        eventIdEditText = (EditText) findViewById(R.id.eventId_edit_text);
        nextButton = (Button) findViewById(R.id.next_button);

        // Listeners for the menu option buttons
        transactionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Receipt2 transactionReceipt = new Receipt2("Menu", "Menu", "MenuStored");
                TSYSApplication.getInstance().trackEvent(transactionReceipt);
                Intent transactions = new Intent(EventIdActivity.this, StoredActivity.class);
                startActivity(transactions);
            }
        });

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Receipt2 settingsReceipt = new Receipt2("Menu", "Menu", "MenuSettings");
                TSYSApplication.getInstance().trackEvent(settingsReceipt);
                Intent settings = new Intent(EventIdActivity.this, SettingsActivity.class);
                startActivity(settings);
            }
        });

        // Watch event ID text entry for changes in the number of entered characters
        eventIdEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Disable next button if no characters have been entered
            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the color filter removes the dimming applied in the empty case below.
                if (s.length() > 0)
                {
                    // Change nextButton to enabled/white color
                    nextButton.getBackground().setColorFilter(null);
                    nextButton.setTextColor(ContextCompat.getColor(EventIdActivity.this, android.R.color.white));
                    nextButton.setEnabled(true);
                }
                else
                {
                    // Change nextButton to disabled/dimmed color
                    nextButton.getBackground().setColorFilter(ContextCompat.getColor(EventIdActivity.this, R.color.half_transparent_white), PorterDuff.Mode.MULTIPLY);
                    nextButton.setTextColor(ContextCompat.getColor(EventIdActivity.this, R.color.half_transparent_white));
                    nextButton.setEnabled(false);
                }
            }
        });

        // Clear the title text
        setTitleText("");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Get last used event ID from settings to send into text field
        String savedEventId = PaymentUtils.getEventId();
        // Prefills the last used id. setText fires the watcher, so the Next button's state follows
        // the restored text.
        eventIdEditText.setText(savedEventId);
    }

    public void nextButtonPressed(View view) {
        // Track use of the Next button
        Receipt2 nextEventReceipt = new Receipt2("EventId", "EventId", "NextButton");
        TSYSApplication.getInstance().trackEvent(nextEventReceipt);

        // Trimmed, so input of only spaces counts as empty and proceeds with no event ID.
        final String inputEventId = eventIdEditText.getText().toString().trim();

        // Proceed without an event ID if the field is empty
        if (TextUtils.isEmpty(inputEventId)) {
            proceedWithEventId(null);
        } else {
            // Track that an event ID was entered
            nextEventReceipt.withNote("EventIdProvided");
            TSYSApplication.getInstance().trackEvent(nextEventReceipt);
            // Ensure alphanumeric
            if (inputEventId.matches("^[a-zA-Z0-9]*$")) {
                proceedWithEventId(inputEventId);
            } else {
                // Cancel event if input has invalid characters, display error
                AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(this);
                builder.setTitle(R.string.event_id_error);
                builder.setMessage(R.string.event_id_error_message);
                builder.setPositiveButton(R.string.OK, null);
                builder.show(getSupportFragmentManager());
            }
        }
    }

    public void skipButtonPressed(View view)
    {
        // Track use of the Skip button
        Receipt2 skipEventReceipt = new Receipt2("EventId", "EventId", "SkipButton");
        TSYSApplication.getInstance().trackEvent(skipEventReceipt);

        // Skipping sets the stored skip flag and passes false for the event ID extra below.
        PaymentUtils.setSkipEventId(true);

        // No event ID is passed on when the skip button is used, but it still needs to be noted

        Intent paymentOrSelectReaderIntent;

        if (hasPaymentReader()) {
            paymentOrSelectReaderIntent = new Intent(EventIdActivity.this, PaymentActivity.class);
        }
        else {
            paymentOrSelectReaderIntent = new Intent(EventIdActivity.this, SelectReaderActivity.class);
        }
        paymentOrSelectReaderIntent.putExtra("extra_should_set_event_id", false);
        startActivity(paymentOrSelectReaderIntent);
    }
}

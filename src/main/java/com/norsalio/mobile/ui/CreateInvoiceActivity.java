/*
 * Collects a customer's first and last name plus either a phone number or an email for an invoice,
 * then starts SendInvoiceActivity with the incoming extras and those details. onCreate reads the
 * amount and tax extras, and bindViews wires every view: it shows the totals, hides the tax row
 * when tax is zero, and in the Australia session hides the phone/email toggle so only email is
 * offered. Text watchers on all four fields re-evaluate the Next button after each edit, and one
 * shared focus listener sets or clears field errors. Switching the toggle swaps the visible
 * contact container and empties both contact fields.
 */
package com.norsalio.mobile.ui;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import app.resources.SimpleTextWatcher;
import app.ui.AlertDialogFragment;
import com.norsalio.mobile.R;
import com.norsalio.mobile.TSYSApplication;
import com.norsalio.mobile.widget.CustomToggleButton;
import account.Region;
import app.payment.util.PaymentUtils;

public class CreateInvoiceActivity extends NavigationDrawerActivity implements CustomToggleButton.OnSideSelectedListener {
    /**
     * Read from the launching intent with a default of 0, so a missing extra shows as zero and the
     * total is simply the other value.
     */
    private long amount;
    private long tax;

    private EditText emailField, phoneField;
    private ViewGroup emailContainer, phoneContainer;
    private EditText firstNameField;
    private EditText lastNameField;
    private CustomToggleButton typeToggle;
    private Button nextButton;
    private DialogFragment helpDialog;

    // Validates a field when it loses focus and clears its error when it gains focus.
    private final View.OnFocusChangeListener focusListener = (v, focusIn) -> {
        // On focus loss, email and phone are checked by PaymentUtils on the trimmed text, while
        // names only have to be non-empty after trimming.
        if (!focusIn) {
            if (v == emailField) {
                emailField.setError(PaymentUtils.isValidEmail(emailField.getText().toString().trim()) ? null : getString(R.string.invoice_error_invalid_email));
            } else if (v == phoneField) {
                phoneField.setError(PaymentUtils.isValidPhone(phoneField.getText().toString().trim()) ? null : getString(R.string.invoice_error_invalid_phone_number));
            } else if (v == firstNameField || v == lastNameField) {
                String appendText = ((EditText) v).getText().toString().trim();
                if (v == firstNameField) {
                    firstNameField.setError(TextUtils.isEmpty(appendText) ? getString(R.string.invoice_error_invalid_name_field) : null);
                } else {
                    lastNameField.setError(TextUtils.isEmpty(appendText) ? getString(R.string.invoice_error_invalid_name_field) : null);
                }
            }
        } else {
            ((EditText) v).setError(null);
        }
    };

    /**
     * The incoming name result is ANDed with a valid phone or a valid email, and either one is
     * enough whichever container is visible; for example, filled names with an invalid phone but a
     * valid email still enable Next.
     */
    private void updateNextButton(boolean enabled) {
        enabled = enabled && (PaymentUtils.isValidPhone(phoneField.getText().toString().trim())
                || PaymentUtils.isValidEmail(emailField.getText().toString().trim()));

        setNextButtonEnabled(enabled);
    }

    private boolean isFormValid() {
        // Trimming means a name of only spaces counts as empty and keeps Next disabled.
        boolean nameValid = !TextUtils.isEmpty(firstNameField.getText().toString().trim()) && !TextUtils
                .isEmpty(lastNameField.getText().toString().trim());
        boolean fieldsValid = nameValid;

        return fieldsValid;
    }

    /**
     * One instance is attached to each field, so an edit in any of them recomputes the button
     * state from the whole form.
     */
    private class InvoiceTextWatcher extends SimpleTextWatcher {
        @Override
        public void afterTextChanged(Editable editable) {
            updateNextButton(isFormValid());
        }
    }

    private void clearInputs() {
        // Setting the text fires the text watchers, so Next is re-evaluated and ends up disabled
        // because both contact fields are now empty; the names keep their text and only lose their
        // errors.
        emailField.setText(null);
        phoneField.setText(null);
        lastNameField.setError(null);
        firstNameField.setError(null);
    }

    @Override
    public void onSideSelected(CustomToggleButton.Side side) {
        // The LEFT side means phone; anything else shows email.
        boolean showPhone = side == CustomToggleButton.Side.LEFT;
        if (showPhone) {
            phoneField.requestFocus();
            phoneContainer.setVisibility(View.VISIBLE);
            emailContainer.setVisibility(View.GONE);
        } else {
            emailField.requestFocus();
            phoneContainer.setVisibility(View.GONE);
            emailContainer.setVisibility(View.VISIBLE);
        }

        // Emptying both contact fields keeps a value typed into the now hidden field from being
        // chosen by onNext.
        clearInputs();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflateContent(R.layout.activity_create_invoice);
        amount = getIntent().getLongExtra("amount", 0);
        tax = getIntent().getLongExtra("tax", 0);
        bindViews();
    }

    private void bindViews() {
        phoneField = findViewById(R.id.field_phone_number);
        emailField = findViewById(R.id.field_email_address);
        firstNameField = findViewById(R.id.field_first_name);
        lastNameField = findViewById(R.id.field_last_name);
        emailContainer = findViewById(R.id.container_email);
        phoneContainer = findViewById(R.id.container_phone_number);
        typeToggle = findViewById(R.id.toggle_invoice_type);
        nextButton = findViewById(R.id.next_button);
        // The button starts disabled here and is greyed out again below, since
        // setNextButtonEnabled also changes its colours.
        nextButton.setEnabled(false);

        typeToggle.setListener(this);
        // In the Australia session the toggle is hidden and only the email container stays
        // visible, so the phone field cannot be filled in through the UI.
        if (TSYSApplication.getInstance().getSession() == Region.AUSTRALIA) {
            typeToggle.setVisibility(View.GONE);
            phoneContainer.setVisibility(View.GONE);
            emailContainer.setVisibility(View.VISIBLE);
        }

        setAmountDisplay(amount + tax, (TextView) findViewById(R.id.invoice_total));
        setAmountDisplay(amount, (TextView) findViewById(R.id.invoice_amount));
        // A zero tax hides the whole tax row instead of showing a zero amount.
        if (tax == 0) {
            findViewById(R.id.tax_container).setVisibility(View.GONE);
        } else {
            setAmountDisplay(tax, (TextView) findViewById(R.id.invoice_tax));
        }

        phoneField.addTextChangedListener(new InvoiceTextWatcher());
        emailField.addTextChangedListener(new InvoiceTextWatcher());
        firstNameField.addTextChangedListener(new InvoiceTextWatcher());
        lastNameField.addTextChangedListener(new InvoiceTextWatcher());

        emailField.setOnFocusChangeListener(focusListener);
        phoneField.setOnFocusChangeListener(focusListener);
        firstNameField.setOnFocusChangeListener(focusListener);
        lastNameField.setOnFocusChangeListener(focusListener);

        setNextButtonEnabled(false);

        ImageView infoButton = findViewById(R.id.button_info);
        infoButton.setVisibility(View.VISIBLE);
        infoButton.setOnClickListener(this::onInfoClicked);
    }

    private void onInfoClicked(View v) {
        showInfoDialog();
    }

    private void showInfoDialog() {
        // An existing dialog is looked up by tag so repeated taps reuse it; a new one is built
        // only when none is found, and a found one is shown again only when it is not visible.
        helpDialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag(AlertDialogFragment.TAG);

        if (helpDialog == null) {
            AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(CreateInvoiceActivity.this);
            builder.setTitle(R.string.title_activity_help);
            builder.setMessage(R.string.invoice_help);
            builder.setPositiveButton(R.string.OK, null);
            helpDialog = builder.show(getSupportFragmentManager());
        } else if (!helpDialog.isVisible()) {
            helpDialog.show(getSupportFragmentManager(), AlertDialogFragment.TAG);
        }
    }

    private void setNextButtonEnabled(boolean enabled) {
        // Enabling removes the colour filter and sets white text; disabling multiplies the
        // background by half-transparent white and uses the same colour for the text.
        if (enabled) {
            nextButton.getBackground().setColorFilter(null);
            nextButton.setTextColor(ContextCompat.getColor(this, android.R.color.white));
            nextButton.setEnabled(true);
        } else {
            nextButton.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.half_transparent_white),
                    PorterDuff.Mode.MULTIPLY);
            nextButton.setTextColor(ContextCompat.getColor(this, R.color.half_transparent_white));
            nextButton.setEnabled(false);
        }
    }

    public void onNext(View v) {
        Intent i = new Intent(this, SendInvoiceActivity.class);
        // Every incoming extra, including amount and tax, is passed on before the customer details
        // are added.
        i.putExtras(getIntent().getExtras());
        i.putExtra("customer_first_name", firstNameField.getText().toString());
        i.putExtra("customer_last_name", lastNameField.getText().toString());
        // Email wins whenever its field has any text, otherwise the phone text is sent; the value
        // is sent without trimming.
        i.putExtra("customer_contact_method", (!TextUtils.isEmpty(emailField.getText().toString()) ? emailField : phoneField).getText().toString());

        startActivity(i);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Visibility is synced with the toggle's selected side only while the toggle is shown, so
        // the email-only layout set for Australia is left alone.
        if (typeToggle.getVisibility() == View.VISIBLE) {
            boolean showPhone = typeToggle.getSelectedButton() == CustomToggleButton.Side.LEFT;
            if (showPhone) {
                phoneContainer.setVisibility(View.VISIBLE);
                emailContainer.setVisibility(View.GONE);
            } else {
                phoneContainer.setVisibility(View.GONE);
                emailContainer.setVisibility(View.VISIBLE);
            }
        }
    }
}

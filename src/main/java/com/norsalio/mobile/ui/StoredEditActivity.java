/*
 * Edits the stored card held in CurrentTransactionHolder: name, expiry, postal code and email can
 * be changed, while the card number is shown disabled. onCreate fills the fields once. Save checks
 * the email and the expiry, then sends an edit request through ServiceExecutor. On success the
 * shared transaction object is updated in place and RESULT_OK is returned, which tells the details
 * screen to refill from the holder. A TextWatcher on the expiry field inserts or removes the slash
 * and flags invalid or past dates, comparing text lengths kept across calls.
 */
package com.norsalio.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import app.payment.util.CurrentTransactionHolder;
import app.payment.util.PaymentUtils;
import com.norsalio.mobile.R;
import com.norsalio.mobile.TSYSApplication;
import com.norsalio.mobile.widget.StyledButton;
import com.norsalio.sdk.mobile.service.merchant.client.MerchantRestClient;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.EditStoredCardRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.EditStoredCardResponse;
import com.norsalio.sdk.utils.CardHelper;
import service.ServiceCallback;
import service.ServiceExecutor;
import payment.Receipt2;
import payment.TransactionData2;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StoredEditActivity extends NavigationDrawerActivity {
    private EditText nameField;
    private EditText cardNumberField;
    private EditText expirationField;
    private EditText postalCodeField;
    private EditText emailField;
    private StyledButton saveButton;

    /**
     * These hold the expiry text length from the previous and the current watcher call; comparing
     * them tells typing from deleting. Both start at 0.
     */
    private int previousLength;
    private int currentLength;
    /**
     * This is true only when the stored card already had an email. Save then demands a valid
     * email; otherwise a blank email is allowed and sent as null.
     */
    private boolean emailRequired;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflateContent(R.layout.activity_stored_edit);

        nameField = findViewById(R.id.stored_detail_name_value_text);
        nameField.requestFocus();
        nameField.setEnabled(true);

        cardNumberField = findViewById(R.id.stored_detail_card_value_text);
        cardNumberField.setEnabled(false);
        expirationField = findViewById(R.id.stored_detail_date_value_text);
        postalCodeField = findViewById(R.id.stored_detail_zip_value_text);
        emailField = findViewById(R.id.stored_detail_receipt_email_value);

        saveButton = findViewById(R.id.stored_detail_save_button);

        // The watcher is added before populateFields, so the initial setText also goes through
        // formatExpirationInput. For example, "12/25" with a previous length of 0 already has a
        // slash, so it reaches the date check. An insert or delete inside the handler fires the
        // watcher again, in a nested call.
        expirationField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                formatExpirationInput(s.toString());
            }
        });

        populateFields();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The fields are filled once in onCreate, so edits survive the screen returning.
    }

    private void disableSaveButton() {
        saveButton.setEnabled(false);
    }

    private void enableSaveButton() {
        saveButton.setEnabled(true);
    }

    public void populateFields(){
        final TransactionData2 transaction = CurrentTransactionHolder.get();

        if(transaction != null) {
            nameField.setText(transaction.getName());
            cardNumberField.setText(CardHelper.formatStoredCardNumber(transaction.getMaskedPan()));
            expirationField.setText(PaymentUtils.formatExpiryDate(transaction.getExpirationDate()));
            postalCodeField.setText(transaction.getPostalCode());
            // A blank stored email leaves emailRequired false, so the email stays optional.
            if(!TextUtils.isEmpty(transaction.getEmail())) {
                emailRequired = true;
                emailField.setText(transaction.getEmail());
            }
            enableSaveButton();

        } else {
            disableSaveButton();
        }
    }

    public void onSaveButtonClicked(View view) {
        // The email is checked before the expiry, so only one toast appears per tap, and save is
        // re-enabled after either failure.
        disableSaveButton();

        String emailValue = emailField.getText().toString().trim();
        if(emailRequired && !PaymentUtils.isValidEmail(emailValue)) {
            Toast.makeText(this, getResources().getString(R.string.stored_edit_invalid_email), Toast.LENGTH_SHORT).show();
            enableSaveButton();
        } else if (PaymentUtils.isFourDigits(expirationField.getText().toString())) {
            updateStoredCard();
        } else {
            Toast.makeText(this, getResources().getString(R.string.stored_edit_invalid_expiration_date), Toast.LENGTH_SHORT).show();
            enableSaveButton();
        }
    }

    public void onCancelButtonClicked(View view) {
        // No result is set, so the caller gets RESULT_CANCELED and does not refill in
        // onActivityResult.
        disableSaveButton();
        finish();
    }

    private void updateStoredCard() {
        final TransactionData2 transaction = CurrentTransactionHolder.get();
        if(transaction == null) {
            return;
        }

        if (PaymentUtils.isNetworkConnected(this)) {
            ServiceExecutor.execute(this, new ServiceCallback<EditStoredCardResponse>() {
                @Override
                public EditStoredCardResponse executeService() throws IOException {
                    EditStoredCardRequest request = new EditStoredCardRequest();
                    request.setSessionGuid(PaymentUtils.getSessionToken());
                    request.setPayerId(transaction.getPayerId());
                    request.setPaymentMethodId(transaction.getPaymentMethodId());
                    request.setName(nameField.getText().toString());
                    // The expiry goes through digitsOnly both here and when stored locally in
                    // onSuccess, so the server and the shared transaction get the same value. A
                    // trimmed empty email becomes null.
                    request.setExpirationDate(PaymentUtils.digitsOnly(expirationField.getText().toString()));
                    request.setPostalCode(postalCodeField.getText().toString());
                    String emailString = emailField.getText().toString().trim();
                    request.setEmail(TextUtils.isEmpty(emailString) ? null : emailString);

                    return MerchantRestClient.getInstance().editStoredCard(request);
                }

                @Override
                public void onSuccess(EditStoredCardResponse response) {
                    if(response.getResultCode() == 0) {
                        if(transaction != null) {
                            // Updating the shared object is how the details screen sees the new
                            // values after RESULT_OK.
                            transaction.setName(nameField.getText().toString());
                            transaction.setExpirationDate(PaymentUtils.digitsOnly(expirationField.getText().toString()));
                            transaction.setPostalCode(postalCodeField.getText().toString());
                            String savedEmail = emailField.getText().toString().trim();
                            transaction.setEmail(TextUtils.isEmpty(savedEmail) ? null : savedEmail);
                        }

                        Intent data = new Intent();
                        setResult(RESULT_OK, data);
                        custom.finish();
                    } else {
                        PaymentUtils.showErrorDialogResource(custom, custom.getSupportFragmentManager(), R.string.stored_delete_failed);
                        enableSaveButton();
                    }
                }

                @Override
                public void handleException(Exception ex) {
                    PaymentUtils.showErrorDialogResource(custom, custom.getSupportFragmentManager(), R.string.dialog_webservice_error);
                    enableSaveButton();
                }

                private StoredEditActivity custom = StoredEditActivity.this;
            });
        } else {
            PaymentUtils.showErrorDialogResource(this, getSupportFragmentManager(), R.string.dialog_no_connection);
            enableSaveButton();
        }
    }

    /**
     * Typing from "12" to "122" gives a length above 2 with no slash, so "/" is inserted at index
     * 2, giving "12/2". Deleting from "12/5" to "12/" ends in the slash, so it is removed, giving
     * "12". Otherwise the text is parsed as MM/yy and compared with the current month parsed the
     * same way. Lenient parsing turns "13/25" into a later valid date, which is why the regex
     * check is also needed. Partial input such as "1" fails parsing and the regex, so the error
     * shows while typing.
     */
    private void formatExpirationInput(String contents) {
        previousLength = currentLength;
        currentLength = contents.length();

        if(currentLength > previousLength && currentLength > 2 && contents.indexOf("/") == -1) {
            expirationField.getText().insert(2, "/");
        } else if (currentLength < previousLength && contents.length() > 0 && contents.indexOf("/") == contents.length() - 1) {
            expirationField.getText().delete(contents.length() - 1, contents.length());
        } else {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("MM/yy", Locale.US);
                String currentDateStr = sdf.format(new Date());
                Date cardDate = sdf.parse(contents);
                Date currentDate = sdf.parse(currentDateStr);

                if (!isValidExpiration(contents) || cardDate.before(currentDate)) {
                    expirationField.setError("Please enter valid expire date");
                }
            }catch (ParseException e){
                if (!isValidExpiration(contents)) {
                    expirationField.setError("Please enter valid expire date");
                }
            }
        }
    }

    private boolean isValidExpiration(String expirationDate) {
        // This accepts months 01–12, a slash and two digits. "07/29" matches; "7/29" and "00/29"
        // do not.
        return expirationDate.matches("(?:0[1-9]|1[0-2])/[0-9]{2}");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            Receipt2 receipt = new Receipt2(
                    "StoredDetails",
                    "StoredDetails",
                    "BackButton");

            TSYSApplication.getInstance().trackEvent(receipt);
        }

        return super.onOptionsItemSelected(item);
    }
}

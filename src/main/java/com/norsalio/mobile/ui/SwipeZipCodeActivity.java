/*
 * Reuses the manual card entry layout to show a known card as read-only and collect only a zip
 * code before payment processing continues. onCreate disables the card fields and loads card
 * details, either from a stored card in the intent (store-card flow) or from the transaction in
 * CurrentTransactionHolder. It then fills the views and picks a card image. A text watcher enables
 * the next button only while isZipValid passes, and that rule depends on whether the currency is
 * USD. onNextButtonClicked writes the entered value into the stored card or the current
 * transaction and finishes with RESULT_OK and the Process payment step.
 */
package com.norsalio.mobile.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsalio.mobile.R;
import flow.PaymentStep;
import payment.OfflineCard;
import payment.TransactionData2;
import app.payment.util.CurrentTransactionHolder;
import app.payment.util.PaymentUtils;

import com.norsalio.mobile.widget.CardDataView;
import com.norsalio.sdk.utils.CardHelper;

/**
 * Collects the zip code for the transaction that has been swiped by the user
 */
public class SwipeZipCodeActivity extends NavigationDrawerActivity {
    private static final String canonicalName = SwipeZipCodeActivity.class.getCanonicalName();
    /**
     * Kept as fields so hideCardFields can hide them from onResume.
     */
    private View cardNumberHolder, cardBackLayout, dateContainer, expiryIcon, cardNameContainer;
    private EditText zipInput;
    private Button nextButton;
    /**
     * Filled by loadStoredCard or loadCurrentCard; all stay null when no current transaction
     * exists.
     */
    private String cardNumber, cardholderName, expiryDate;
    private OfflineCard storedPaymentMethod;
    /**
     * Set once in onCreate from the currency and used by isZipValid to choose between the
     * five-character rule and the pattern rule.
     */
    private boolean isUnitedStates;
    /**
     * Chosen in onCreate from the card type and left at 0 when no type matches. showStoredCard
     * reads it in onResume, which runs after onCreate, so it is already set by then.
     */
    private int cardImageResource = 0;
    private boolean fromSalesRepStoreCard;
    private CardDataView merchantCardView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inflateContent(R.layout.manual_card_entry);
        // Defaults the result to canceled, so leaving by back returns RESULT_CANCELED; only
        // onNextButtonClicked replaces it.
        setResult(Activity.RESULT_CANCELED);

        isUnitedStates = PaymentUtils.isUsdCurrency(PaymentUtils.getCurrencyCountryNumber());
        fromSalesRepStoreCard = getIntent().getBooleanExtra("from_sales_rep_store_card_flow", false);
        cardNumberHolder = findViewById(R.id.key_in_card_number_holder);
        cardBackLayout = findViewById(R.id.key_in_card_card_layout_back);
        dateContainer = findViewById(R.id.key_in_card_date_container);
        expiryIcon = findViewById(R.id.expiry_date_icon);
        cardNameContainer = findViewById(R.id.card_name_container);

        View cvvOptionsContainer, paymentAmountsView, cardTooltip;
        ViewGroup cardFrontLyt;

        ImageView cardFrontImage;

        //Text views that should be disabled/hidden
        EditText cardNumber = (EditText) findViewById(R.id.key_in_card_number_text);
        EditText expiryDateMonth = (EditText) findViewById(R.id.key_in_card_date_month);
        EditText expiryDateYear = (EditText) findViewById(R.id.key_in_card_date_year);
        TextView expiryDateSlash = (TextView) findViewById(R.id.key_in_card_date_slash);
        EditText cardHolderName = (EditText) findViewById(R.id.key_in_card_holder_name);
        nextButton = (Button) findViewById(R.id.key_in_card_next_button);
        EditText cvv = (EditText) findViewById(R.id.key_in_card_security_front_value);
        zipInput = (EditText) findViewById(R.id.key_in_card_zip_text);
        cardFrontImage = (ImageView) findViewById(R.id.key_in_card_card_image_front);
        View cardBackLayout = findViewById(R.id.key_in_card_card_layout_back);
        cvvOptionsContainer = findViewById(R.id.cvv_options_container);
        paymentAmountsView = findViewById(R.id.payment_amounts_view);
        cardTooltip = findViewById(R.id.card_tooltip);
        cardFrontLyt = (ViewGroup) findViewById(R.id.key_in_card_card_layout_front);
        merchantCardView = (CardDataView) findViewById(R.id.merchant_card_view);

        // In the store-card flow with merchant cards enabled, the plain card front is replaced by
        // the merchant card layout that showStoredCard fills.
        if(PaymentUtils.isMerchantCardEnabled(this) && fromSalesRepStoreCard) {
            cardFrontLyt.setVisibility(View.GONE);
            View merchantCardLyt = findViewById(R.id.merchant_card_layout);
            merchantCardLyt.setVisibility(View.VISIBLE);
        }

        EditText[] editTexts = {cardNumber, expiryDateMonth, expiryDateYear, cardHolderName, cvv};

        // The card back, CVV options, payment amounts and tooltip are not used when only a zip is
        // collected.
        cardBackLayout.setVisibility(View.GONE);
        cvvOptionsContainer.setVisibility(View.GONE);
        paymentAmountsView.setVisibility(View.GONE);
        cardTooltip.setVisibility(View.GONE);

        // The card fields are display-only; making them unclickable and unfocusable leaves the zip
        // field as the only input.
        for (EditText editView : editTexts) {
            editView.setClickable(false);
            editView.setFocusable(false);
        }
        expiryDateSlash.setClickable(false);
        expiryDateSlash.setFocusable(false);

        // Sets the starting state from whatever text the zip field already holds, so an empty
        // field starts with the button disabled.
        nextButton.setEnabled(isZipFieldValid());
        zipInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        zipInput.addTextChangedListener(new TextWatcher() {
            String previousText = "";
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if(isZipValid(s.toString())) {
                    nextButton.setEnabled(true);
                } else {
                    nextButton.setEnabled(false);
                }
            }
        });

        zipInput.setVisibility(View.VISIBLE);
        zipInput.requestFocus();

        // These loaders set the card fields that the setText calls and the card type lookup below
        // read, so they must run first.
        if(fromSalesRepStoreCard) {
            nextButton.setText(getString(R.string.title_store_card));
            storedPaymentMethod = (OfflineCard) getIntent().getParcelableExtra("stored_payment_method_data");
            loadStoredCard();
        } else {
            loadCurrentCard();
        }

        // this.cardNumber is the String field; the bare name here would be the local EditText of
        // the same name.
        cardNumber.setText(this.cardNumber);
        cardHolderName.setText(cardholderName);

        // The month is always the first two characters. The year starts after '/' if one is
        // present, otherwise at index 2. For example, MM/YY and MMYY both split into MM and YY.
        // Values shorter than 4 characters leave both date fields unset.
        if (!TextUtils.isEmpty(expiryDate) && expiryDate.length() >= 4) {
            String month, year;
            int index = expiryDate.indexOf('/');
            month = expiryDate.substring(0, 2);
            year = expiryDate.substring(index != -1 ? index + 1 : 2);
            expiryDateMonth.setText(month);
            expiryDateYear.setText(year);
        }

        // The type code from CardHelper selects the card drawable; a code with no case leaves
        // cardImageResource at 0.
        int cardType = CardHelper.getCreditCardType(this.cardNumber);
        cardImageResource = 0;

        switch(cardType) {
            case 1:
                cardImageResource = R.drawable.ic_visa_card;
                break;
            case 3:
                cardImageResource = R.drawable.ic_amex_card;
                break;
            case 4:
                cardImageResource = R.drawable.ic_discover_card;
                break;
            case 2:
                cardImageResource = R.drawable.ic_mastercard_card;
                break;
            case 5:
                cardImageResource = R.drawable.ic_dinacard_card;
                break;
            case 6:
                cardImageResource = R.drawable.ic_jcb_card;
                break;
            case 9:
                cardImageResource = R.drawable.ic_maestro_card;
                break;
            case 10:
                cardImageResource = R.drawable.ic_unionpay_card;
                break;
            case 11:
                cardImageResource = R.drawable.ic_card_front1;
                break;
        }
        Bitmap cardBitmap = BitmapFactory.decodeResource(getResources(), cardImageResource);
        cardFrontImage.setImageBitmap(cardBitmap);
    }

    public void onNextButtonClicked(View view) {
        // The text is kept only when it is 1 to 7 characters long, otherwise an empty string is
        // sent. "A1B 2C3" (7 characters) passes, but the same value with two spaces is valid for
        // isZipValid yet becomes empty here.
        int zipLength = zipInput.getText().toString().length();
        String zip = (zipLength >= 1 && zipLength <= 7) ? zipInput.getText().toString() : "";
        Intent data;

        // In the store-card flow the result intent also names PaymentActivity and carries the
        // updated stored card with the flow flag, so the caller can continue processing it.
        if(fromSalesRepStoreCard){
            storedPaymentMethod.setCvv(zip);
            data = new Intent();
            data.setClass(this, PaymentActivity.class);
            data.putExtra("payment_step", PaymentStep.Process);
            data.putExtra("from_sales_rep_store_card_flow", true);
            data.putExtra("stored_payment_method_data", storedPaymentMethod);
        } else {
            // Outside the store-card flow, the value goes into the shared current transaction, and
            // the result carries only the payment step.
            TransactionData2 transactionData = CurrentTransactionHolder.get();
            if (transactionData != null) {
                transactionData.setPostalCode(zip);
            }

            data = new Intent();
            data.putExtra("payment_step", PaymentStep.Process);
        }
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forces the soft keyboard open on every resume so the zip can be typed right away.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        // Runs on every resume and repeats the same condition used in onCreate, showing the stored
        // card in the CardDataView with a masked number.
        if(PaymentUtils.isMerchantCardEnabled(this) && fromSalesRepStoreCard) {
            hideCardFields();
            showStoredCard();
        }
    }

    private void hideCardFields() {
        cardNumberHolder.setVisibility(View.GONE);
        cardBackLayout.setVisibility(View.GONE);
        dateContainer.setVisibility(View.GONE);
        expiryIcon.setVisibility(View.GONE);
        cardNameContainer.setVisibility(View.GONE);
    }

    private void loadStoredCard() {
        cardNumber = storedPaymentMethod.getPan();
        cardholderName = storedPaymentMethod.getHolderName();
        expiryDate = storedPaymentMethod.getExpiryDate();
    }

    private void showStoredCard() {
        merchantCardView.setCardResource(cardImageResource);
        merchantCardView.setCardholderNameText(cardholderName);
        merchantCardView.setExpirationDateText(expiryDate);
        merchantCardView.setCardNumberText(CardHelper.maskCardNumber(cardNumber));
    }

    private void loadCurrentCard() {
        TransactionData2 transactionData = CurrentTransactionHolder.get();

        // With no current transaction the card fields stay null, and the views show empty text.
        if (transactionData == null){
            return;
        }

        cardholderName = transactionData.getName();
        cardNumber = transactionData.getMaskedPan();
        expiryDate = transactionData.getExpirationDate();
    }

    private boolean isZipFieldValid() {
        return isZipValid(zipInput.getText().toString());
    }

    /**
     * For USD the value needs exactly 5 characters of any kind; the digit-only keyboard is not
     * checked here. Otherwise the value must be 1 to 6 digits, or letter-digit-letter, then
     * optional spaces, then digit-letter-digit, with the first letter limited to the listed set.
     * So "123456" and "A1B2C3" pass, but "D1B2C3" fails.
     */
    private boolean isZipValid(String zip) {
        if(isUnitedStates) {
            return (zip.length() == 5);
        } else {
            return zip.matches("^\\d{1,6}$|(^[ABCEGHJKLMNPRSTVXYabceghjklmnprstvxy]{1}\\d{1}[A-Za-z]{1} *\\d{1}[A-Za-z]{1}\\d{1}$)");
        }
    }
}

package com.norsalio.mobile.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norsalio.mobile.R;
import com.norsalio.mobile.widget.SignatureView;
import com.norsalio.sdk.transaction.SignatureManager;
import com.norsalio.sdk.transaction.utils.LogHelper;
import com.norsalio.sdk.utils.CardHelper;

import app.ui.AlertDialogFragment;
import flow.PaymentStep;
import payment.TransactionData2;
import app.payment.util.PaymentUtils;
import app.payment.util.SerializablePath;
import app.payment.util.CurrentTransactionHolder;

/**
 * Signature capture screen for the current transaction: stores the drawn signature through
 * SignatureManager and returns the payment step to the calling activity.
 */
@SuppressLint("NewApi")
public class SignatureActivity extends NavigationDrawerActivity {

    private static final String TAG = SignatureActivity.class.getName();

    /* ui */
    private TextView clearButton;
    private Button doneButton;

    private String receipt;

    private boolean hasSignature;
    private boolean forceSignature;
    private boolean storedPayment; // Stored payments do not require a signature
    private boolean payingByTokenizedCard; // Whether the payment uses a tokenized card
    // Components used by signature flow
    private SignatureView signatureView;
    private TextView cardNumberSuffixText;
    private TextView totalAmountText;
    private TextView cardTypeText;

    // Return the result to the calling activity
    private void finishWithResult() {
        // We are done, return the data to the sales screen so we can process the payment
        final Intent intent = new Intent();
        final TransactionData2 transactionData = CurrentTransactionHolder.get();
        // Complete is the default step; only an offline transaction turns it into ProcessLater.
        PaymentStep paymentStep = PaymentStep.Complete;

        // If this is a pending offline payment, set the intent to processing later so that we can update the offline payments
        if (transactionData != null && transactionData.isProcessOffline()) {
            // Pass the original extras back
            final Bundle extras = this.getIntent().getExtras();
            if (extras != null) {
                intent.putExtras(extras);
            }
            paymentStep = PaymentStep.ProcessLater;
        }

        // The caller reads these two keys; the extras copied above come first, so these values
        // override any same-named entries in them.
        intent.putExtra("payment_step", paymentStep);
        intent.putExtra("paying_by_tokenized_card", payingByTokenizedCard);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Clear the signature
     */
    private void clearSignature() {
        signatureView.clear();
        // Clearing always resets hasSignature, so a cleared pad counts as unsigned until the next
        // change.
        hasSignature = false;
    }

    /**
     * Enables the 'Clear Signature' button unless
     * the signature is too short
     */
    private void updateClearButtonEnabled() {
        clearButton.setEnabled(!signatureView.isTooShort());
    }

    /**
     * Sets up the SignatureView component used for capturing
     * a signature
     */
    private void setupSignatureView() {
        // Stroke width for the signature pen.
        signatureView.setWidth(8);
        // Runs after initViews has set its own change listener, so the order of these two calls
        // decides which listener the view holds last; this one marks a change as a signature
        // only when it is not too short.
        signatureView.setOnSignatureChanged(new Runnable() {
            @Override
            public void run() {
                updateClearButtonEnabled();
                hasSignature = !signatureView.isTooShort();
            }
        });

        // Populate values into signature capture pane
        TransactionData2 transactionData = CurrentTransactionHolder.get();
        if (transactionData != null) {
            // Card suffix and card type are filled only when a masked PAN is present; otherwise
            // the layout's own text stays.
            if (!TextUtils.isEmpty(transactionData.getMaskedPan())) {
                cardNumberSuffixText.setText(String.format(getString(R.string.signature_card_number_suffix), CardHelper.getCardSuffix(transactionData.getMaskedPan())));
                cardTypeText.setText(CardHelper.getCardName(transactionData.getCardType()));
            }
        }
    }

    /**
     * Do some verification on the signature we've collected and return
     * control back to previous activity
     */
    private void submitSignature() {
        //If there was no signature but forceSignature == false and the user has clicked continue then ask them if they want to skip
        if (!hasSignature && !forceSignature && !storedPayment) {
            // Asks for confirmation only when nothing was drawn, no signature is forced and the
            // payment is not stored.
            final AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(this);
            builder.setTitle(R.string.signature_no_signature_alert_title);
            builder.setMessage(R.string.signature_no_signature_alert_message);
            builder.setNegativeButton(R.string.account_cancel_text, null);
            builder.setPositiveButton(R.string.OK, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Setting forceSignature lets the repeated call pass the check above and
                    // finish; with it set, no signature image is stored.
                    forceSignature = true;
                    submitSignature();
                }
            });
            builder.show(this.getSupportFragmentManager());
            return;
        }

        // A signature image is stored only when one was drawn, the user did not skip, and the
        // payment is not stored. The captured bitmap is scaled down to half its size.
        Bitmap image = signatureView.getImage();
        if (image != null && hasSignature && !forceSignature && !storedPayment) {
            Bitmap bitmap = Bitmap.createScaledBitmap(image, signatureView.getWidth() / 2,
                    signatureView.getHeight() / 2, false);
            TransactionData2 transactionData2 = CurrentTransactionHolder.get();
            // Offline transactions with a signature location write there; every other case passes
            // a null location.
            if (transactionData2 != null && transactionData2.isProcessOffline() && !TextUtils.isEmpty(transactionData2.getSignatureLocation())) {
                // Offline payments store the signature at the transaction's signature location
                SignatureManager.getInstance().setActiveSignature(getApplicationContext(),
                        PaymentUtils.watermarkBitmap(bitmap), transactionData2.getSignatureLocation());
            } else {
                SignatureManager.getInstance().setActiveSignature(getApplicationContext(),
                        PaymentUtils.watermarkBitmap(bitmap), null);
            }
        }


        // Reached on every path past the dialog, whether or not an image was stored.
        finishWithResult();
    }

    /**
     * Get and bind references to views
     */
    private void initViews() {

        clearButton = (TextView) findViewById(R.id.btn_signature_clear);
        signatureView = (SignatureView) findViewById(R.id.signature_view);

        doneButton = (Button) findViewById(R.id.btn_done);
        cardNumberSuffixText = (TextView) findViewById(R.id.card_number_suffix);
        totalAmountText = (TextView) findViewById(R.id.total_amount);
        cardTypeText = (TextView) findViewById(R.id.card_type);

        TransactionData2 transactionData = CurrentTransactionHolder.get();
        if (transactionData != null) {
            // The total is shown only when a transaction exists.
            setAmountDisplay(transactionData.getTotal(), totalAmountText);
        }
        clearButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);
        doneButton.setVisibility(View.VISIBLE);

        signatureView.setOnSignatureChanged(new Runnable() {
            @Override
            public void run() {
                // Only a signature that is not too short counts as present.
                hasSignature = signatureView.isTooShort() ? false : true;
            }
        });

        // The continue button and the done button both lead to submitSignature.
        Button continueButton = (Button) findViewById(R.id.btn_signature_continue);
        continueButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                submitSignature();
            }
        });

        // Must run after the views are bound, since it uses signatureView and the card text views.
        setupSignatureView();
    }

    /* (non-Javadoc)
     * @see com.norsalio.mobile.ui.NavigationDrawerActivity#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        if (v == clearButton) {
            clearSignature();
        } else if (v == doneButton) {
            submitSignature();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.norsalio.mobile.ui.NavigationDrawerActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflateContent(R.layout.activity_signature);
        // Extras are read before initViews so the flags are set before any click can reach
        // submitSignature.
        forceSignature = getIntent().getBooleanExtra("do_force_signature", false);
        storedPayment = getIntent().getBooleanExtra("stored_payment", false);
        payingByTokenizedCard = getIntent().getBooleanExtra("paying_by_tokenized_card", false);
        receipt = getIntent().getStringExtra("receipt");

        initViews();

        TransactionData2 transactionData2 = CurrentTransactionHolder.get();

        // initViews has already run, so the views exist even when the screen closes here.
        if (transactionData2 == null) {
            LogHelper.write(TAG, "Cannot display transactioon data for signature. Exiting screen.");
            finish();
            return;
        }

        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // Restores the partly drawn signature; the keys must match those written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            signatureView.setSignaturePath((SerializablePath) savedInstanceState.getSerializable("path"));
            signatureView.setLength(savedInstanceState.getFloat("length"));
            signatureView.setPrevX(savedInstanceState.getFloat("prevx"));
            signatureView.setPrevY(savedInstanceState.getFloat("prevy"));
            hasSignature = savedInstanceState.getBoolean("has_signature", false);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);
        // Nothing to save until the views are bound.
        if (signatureView == null) {
            return;
        }
        savedInstanceState.putSerializable("path", signatureView.getSignaturePath());
        savedInstanceState.putFloat("length", signatureView.getLength());
        savedInstanceState.putFloat("prevx", signatureView.getPrevX());
        savedInstanceState.putFloat("prevy", signatureView.getPrevY());
        savedInstanceState.putBoolean("has_signature", hasSignature);
    }
}

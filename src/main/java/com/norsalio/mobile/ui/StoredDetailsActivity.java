/*
 * Shows the stored card held in CurrentTransactionHolder and lets the user pay with it, edit it or
 * delete it. onResume reads the shared transaction and either leaves the screen or fills the views
 * through populateDetails. Edit starts StoredEditActivity with request code 2; when that returns
 * RESULT_OK, onActivityResult refills the views from the same holder. Delete asks for
 * confirmation, then sends a network request through ServiceExecutor. Process either starts a new
 * transaction screen or hands the incoming extras back to the caller. Buttons are disabled while
 * an action is under way and enabled again on failure or when the views are refilled.
 */
package com.norsalio.mobile.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import app.payment.util.CurrentTransactionHolder;
import app.payment.util.StringFormatter;
import app.payment.util.PaymentUtils;
import app.ui.AlertDialogFragment;
import com.norsalio.mobile.R;
import com.norsalio.mobile.TSYSApplication;
import com.norsalio.mobile.widget.StyledButton;
import com.norsalio.sdk.mobile.service.merchant.client.MerchantRestClient;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.DeleteStoredCardRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.DeleteStoredCardResponse;
import com.norsalio.sdk.utils.CardHelper;
import service.ServiceCallback;
import service.ServiceExecutor;
import payment.Receipt2;
import payment.TransactionData2;

import java.io.IOException;

public class StoredDetailsActivity extends NavigationDrawerActivity {
    private ImageView cardImage;
    private TextView cardValue;
    private TextView dateValue;
    private TextView zipValue;
    private TextView emailValue;
    private TextView nameView;
    private StyledButton processButton;
    private ImageView editButton;
    private ImageView deleteButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflateContent(R.layout.activity_stored_details);

        TSYSApplication.getInstance().trackScreen("StoredDetails");

        cardImage = findViewById(R.id.stored_detail_card_image);
        cardValue = findViewById(R.id.stored_detail_card_value_text);
        dateValue = findViewById(R.id.stored_detail_date_value_text);
        zipValue = findViewById(R.id.stored_detail_zip_value_text);
        emailValue =findViewById(R.id.stored_detail_receipt_email_value);
        nameView = findViewById(R.id.stored_detail_name);
        processButton = findViewById(R.id.stored_detail_process_button);
        editButton = findViewById(R.id.button_edit);
        deleteButton = findViewById(R.id.button_delete);

        // The icons are made visible here, but populateDetails hides them again when
        // "url_scheme_flow" is set. Because onResume runs populateDetails after onCreate, that
        // hiding is what the user sees.
        editButton.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.VISIBLE);

        setupAccessibilityOrder();

        // This must run after the buttons are looked up, because it rewrites their layout params.
        adjustLayoutForLargeScreen();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The views are refreshed on every resume, so changes made by other screens through the
        // holder show up. With no transaction the screen closes at once, because onBackPressed
        // here only finishes.
        final TransactionData2 transaction = CurrentTransactionHolder.get();
        if(transaction == null) {
            onBackPressed();
        } else {
            populateDetails();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 matches openEditScreen. The edit screen writes its new values into the
        // shared transaction before returning RESULT_OK, so refilling here reads the updated data.
        // Other results still reach populateDetails through onResume, which re-enables the
        // buttons.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            final TransactionData2 transaction = CurrentTransactionHolder.get();
            if(transaction != null) {
                populateDetails();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back only finishes this activity. onResume reuses this path to
        // leave when there is no transaction.
        finish();
    }

    private void adjustLayoutForLargeScreen(){
        // This applies only in portrait on screens denser than 420 dpi. The delete icon's size is
        // doubled and it moves to the end of the toolbar; the edit icon's size is halved; both
        // margins are cleared. For example, 48x48 becomes 96x96 for delete and 24x24 for edit. The
        // casts require both icons to sit directly in a Toolbar.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && getResources().getDisplayMetrics().densityDpi > 420) {
            Toolbar.LayoutParams layoutParams = (Toolbar.LayoutParams) deleteButton.getLayoutParams();
            layoutParams.gravity = Gravity.END;
            layoutParams.leftMargin = 0;
            layoutParams.rightMargin = 0;
            layoutParams.height *= 2;
            layoutParams.width *= 2;
            deleteButton.setPadding(0, 0, 0, 0);
            deleteButton.setLayoutParams(layoutParams);

            layoutParams = (Toolbar.LayoutParams) editButton.getLayoutParams();
            layoutParams.height /= 2;
            layoutParams.width /= 2;
            layoutParams.leftMargin = 0;
            layoutParams.rightMargin = 0;
            editButton.setLayoutParams(layoutParams);
            invalidateOptionsMenu();
        }

    }

    private void disableButtons() {
        editButton.setEnabled(false);
        deleteButton.setEnabled(false);
        processButton.setEnabled(false);
    }

    private void enableButtons() {
        editButton.setEnabled(true);
        deleteButton.setEnabled(true);
        processButton.setEnabled(true);
    }

    /**
     * A delegate is set on next so that screen readers visit it after previous. It replaces any
     * delegate already set on next, and super fills the node only when info is not null.
     */
    private void setAccessibilityOrder(final View previous, View next) {
        ViewCompat.setAccessibilityDelegate(next, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View v, AccessibilityNodeInfoCompat info) {
                if (info != null) {
                    info.setTraversalAfter(previous);
                    super.onInitializeAccessibilityNodeInfo(v, info);
                }
            }
        });
    }

    /**
     * Each call links one pair, giving the spoken order: delete, card image, process, name label,
     * name, card label, card, date label, date, zip label, zip, email label, email.
     */
    private void setupAccessibilityOrder() {
        //order stuff for talkback
        setAccessibilityOrder(deleteButton, cardImage);
        setAccessibilityOrder(cardImage, processButton);
        setAccessibilityOrder(processButton, findViewById(R.id.stored_detail_name_label));
        setAccessibilityOrder(findViewById(R.id.stored_detail_name_label), nameView);
        setAccessibilityOrder(nameView, findViewById(R.id.stored_detail_card_static_text));
        setAccessibilityOrder(findViewById(R.id.stored_detail_card_static_text), cardValue);
        setAccessibilityOrder(cardValue, findViewById(R.id.stored_detail_date_static_text));
        setAccessibilityOrder(findViewById(R.id.stored_detail_date_static_text), dateValue);
        setAccessibilityOrder(dateValue, findViewById(R.id.stored_detail_zip_static_text));
        setAccessibilityOrder(findViewById(R.id.stored_detail_zip_static_text), zipValue);
        setAccessibilityOrder(zipValue, findViewById(R.id.stored_detail_email_static_text));
        setAccessibilityOrder(findViewById(R.id.stored_detail_email_static_text), emailValue);
    }

    private void setCardImageDescription(String name){
        // The card name is appended directly to the prefix string, with no separator added here.
        cardImage.setContentDescription(getString(R.string.stored_details_card_image_description).concat(name));
    }

    /**
     * Buttons are disabled first so a double tap cannot start two flows. Outside a payment flow,
     * StartTransactionActivity opens with code 123; onActivityResult ignores that code, and
     * onResume re-enables the buttons on return. Inside a payment flow, the incoming extras are
     * copied into the result and the screen finishes. If those extras contain
     * "paying_by_tokenized_card", the copied value overrides the one set just above.
     */
    public void onProcessButtonClicked(View view) {
        disableButtons();
        Intent intent;

        if(!this.getIntent().getBooleanExtra("in_payment_flow", false)) {
            intent = new Intent(this, StartTransactionActivity.class);
            intent.putExtra("paying_by_tokenized_card", true);
            startActivityForResult(intent, 123);
        } else {
            intent = new Intent(this, PaymentActivity.class);
            intent.putExtra("paying_by_tokenized_card", true);
            Bundle extras = this.getIntent().getExtras();
            if(extras != null) {
                intent.putExtras(extras);
            }
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    public void deleteStoredCard() {
        disableButtons();

        final TransactionData2 transaction = CurrentTransactionHolder.get();
        if(transaction == null) {
            return;
        }

        if (PaymentUtils.isNetworkConnected(this)) {
            // The request carries the session token and the transaction's payer and payment-method
            // IDs. Result code 0 closes the screen. Any other code shows the delete-failed dialog
            // and re-enables the buttons. Exceptions show the web-service error instead.
            ServiceExecutor.execute(this, new ServiceCallback<DeleteStoredCardResponse>() {
                @Override
                public DeleteStoredCardResponse executeService() throws IOException {
                    DeleteStoredCardRequest request = new DeleteStoredCardRequest();
                    request.setSessionGuid(PaymentUtils.getSessionToken());
                    request.setPayerId(transaction.getPayerId());
                    request.setPaymentMethodId(transaction.getPaymentMethodId());

                    return MerchantRestClient.getInstance().deleteStoredCard(request);
                }

                @Override
                public void onSuccess(DeleteStoredCardResponse response) {
                    if(response.getResultCode() == 0) {
                        custom.finish();
                    } else {
                        PaymentUtils.showErrorDialogResource(custom, custom.getSupportFragmentManager(), R.string.stored_delete_failed);
                        enableButtons();
                    }
                }

                @Override
                public void handleException(Exception ex) {
                    PaymentUtils.showErrorDialogResource(custom, custom.getSupportFragmentManager(), R.string.dialog_webservice_error);
                    enableButtons();
                }

                // The field initializer runs when the callback object is built, so custom is set
                // before any callback method can use it.
                private StoredDetailsActivity custom = StoredDetailsActivity.this;
            });
        } else {
            PaymentUtils.showErrorDialogResource(this, getSupportFragmentManager(), R.string.dialog_no_connection);
            enableButtons();
        }
    }

    public void openEditScreen() {
        disableButtons();
        // The payment-flow flag is passed on, and the request code 2 is the one onActivityResult
        // checks.
        Intent intent = new Intent(this, StoredEditActivity.class);
        intent.putExtra("in_payment_flow", this.getIntent().getBooleanExtra("in_payment_flow", false));
        startActivityForResult(intent, 2);
    }

    public void populateDetails() {
        // With no transaction, imageId stays -1 and falls to the generic card image, and type 0 is
        // what getCardName receives.
        int imageId = - 1;
        int type = 0;
        final TransactionData2 transaction = CurrentTransactionHolder.get();
        if(transaction != null) {
            // The card type code is reused as imageId and mapped to a drawable by the switch
            // below. For example, 3 gives the Amex image, and any value outside 1–10 gives the
            // generic front.
            type = CardHelper.getCreditCardType(transaction.getMaskedPan());

            cardValue.setText(CardHelper.formatStoredCardNumber(transaction.getMaskedPan()));
            // Content descriptions are built separately from the shown text through
            // StringFormatter, so screen readers get their own reading of the number, date and
            // postal code.
            cardValue.setContentDescription(StringFormatter.spaceDigits(cardValue.getText().toString()));
            dateValue.setText(PaymentUtils.formatExpiryDate(transaction.getExpirationDate()));
            dateValue.setContentDescription(StringFormatter.formatExpiryDate(this, dateValue.getText().toString()));
            zipValue.setText(transaction.getPostalCode());
            zipValue.setContentDescription(StringFormatter.spaceDigits(transaction.getPostalCode()));
            emailValue.setText(transaction.getEmail());
            nameView.setText(transaction.getName());
            imageId = type;

            enableButtons();
        } else {
            disableButtons();
        }

        // This runs after enableButtons, so in this flow the edit and delete buttons are enabled
        // but gone, and the email row is hidden too.
        if(getIntent().getBooleanExtra("url_scheme_flow", false)) {
            editButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            findViewById(R.id.stored_detail_email_layout).setVisibility(View.GONE);
        }

        // Listeners are set again on every call, replacing the previous ones, so repeated
        // refreshes do not stack handlers.
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openEditScreen();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No dismisses the dialog without action; only Yes reaches deleteStoredCard.
                AlertDialogFragment.AlertDialogBuilder dialog = new AlertDialogFragment.AlertDialogBuilder(StoredDetailsActivity.this);
                dialog.setMessage(R.string.dialog_delete_stored_card_message_text);
                dialog.setNegativeButton(R.string.dialog_no, null);
                dialog.setPositiveButton(R.string.dialog_yes, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteStoredCard();
                    }
                });
                dialog.show(getSupportFragmentManager());
            }
        });

        switch (imageId) {
            case 1:
                imageId = R.drawable.ic_visa_card;
                break;
            case 2:
                imageId = R.drawable.ic_mastercard_card;
                break;
            case 3:
                imageId = R.drawable.ic_amex_card;
                break;
            case 4:
                imageId = R.drawable.ic_discover_card;
                break;
            case 5:
                imageId = R.drawable.ic_dinerclub_card;
                break;
            case 6:
                imageId = R.drawable.ic_jcb_card;
                break;
            case 7:
                imageId = R.drawable.ic_bc_card;
                break;
            case 8:
                imageId = R.drawable.ic_dinacard_card;
                break;
            case 9:
                imageId = R.drawable.ic_maestro_card;
                break;
            case 10:
                imageId = R.drawable.ic_unionpay_card;
                break;
            default:
                imageId = R.drawable.ic_card_front1;
                break;
        }

        cardImage.setImageResource(imageId);
        setCardImageDescription(CardHelper.getCardName(type));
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

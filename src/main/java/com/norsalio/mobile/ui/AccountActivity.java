/*
 * Shows the merchant account screen with balances, processing limits, account number and expiry,
 * plus transfer and sign-out actions. onStart looks up the six value TextViews and, when a network
 * is present, requests a fresh account summary. On success, that response is written into those
 * views, into the cached UserSettingsData and into the matching String fields, and a change event
 * is tracked for each value that differs before the settings are saved. onResume sets section
 * visibility from the user's rights, then fills the views from the cached settings and sets the
 * account number's spoken description. Sign-out asks for confirmation and sets signingOut so a
 * later summary response is ignored. It then clears local login state and calls logout on the
 * server, returning to StackRootActivity whatever the outcome.
 */
package com.norsalio.mobile.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsalio.mobile.R;
import com.norsalio.mobile.TSYSApplication;
import com.norsalio.sdk.domain.UserSettingsData;
import com.norsalio.sdk.mobile.service.merchant.client.MerchantRestClient;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.GetAccountSummaryRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.GetAccountSummaryResponse;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.LogoutRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.LogoutResponse;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Locale;

import app.ui.AlertDialogFragment;
import account.Region;
import payment.Receipt2;
import service.ServiceCallback;
import service.ServiceExecutor;
import app.payment.util.OfflineWorkScheduler;
import app.payment.util.StringFormatter;
import app.payment.util.PaymentUtils;

/**
 * onSignOutClicked and onTransferClicked are public and take a View, the form that Android's
 * android:onClick layout attribute calls. Nothing in this class calls them.
 */
public class AccountActivity extends NavigationDrawerActivity {

    // region Private Class Members
    private AlertDialog transferDialog;
    /**
     * These view fields are assigned in onStart, not onCreate, so they are null until onStart has
     * run. onResume and the summary callback both read them, which works because onStart always
     * comes before onResume in the Activity lifecycle.
     */
    private TextView pendingAmountView;
    private TextView processedLimitView;
    private TextView processedRemainingView;
    private TextView accountNumberView;
    private TextView expirationView;
    private TextView availableBalanceView;
    /**
     * These hold the last values put on screen, as display strings. The summary callback compares
     * each new formatted value against its field with equalsIgnoreCase to decide whether to track
     * a change event, so each field must be set before the callback reads it.
     * loadAccountSummaryIntoViews sets them on every onResume.
     */
    private String pendingAmount;
    private String processedLimit;
    private String processedRemaining;
    private String accountNumber;
    private String expirationDate;
    private String availableBalance;
    /**
     * This becomes true only after the user confirms sign-out, and stops a summary response that
     * arrives afterwards from writing views or saving settings. It is never set back to false,
     * because logout always ends in navigateToStackRoot, which finishes this activity.
     */
    private boolean signingOut = false;
    // endregion

    // region Private Methods

    private void showTransferDialog() {

        // A new dialog is built on each call from transfer_dialog and stored in transferDialog.
        // Each button handler can then close it through dismissTransferDialog before starting the
        // chosen flow.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View transferDialogView = LayoutInflater.from(this).inflate(R.layout.transfer_dialog, null);
        builder.setView(transferDialogView);
        final Button bankTransferButton = (Button) transferDialogView.findViewById(R.id.bank_transfer_button);
        final Button norsalioTransferButton = (Button) transferDialogView.findViewById(R.id.norsalio_transfer_button);
        // The transfer to a NorsaLio account is not offered in the Australia and New Zealand
        // regions, so only bank transfer and cancel remain.
        if ((TSYSApplication.getInstance().getSession() == Region.AUSTRALIA) ||
                (TSYSApplication.getInstance().getSession() == Region.NEW_ZEALAND) ){
            norsalioTransferButton.setVisibility(View.GONE);
        }

        final Button cancelTransferButton = (Button) transferDialogView.findViewById(R.id.cancel_transfer_button);
        bankTransferButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first means the dialog is already gone when the user comes back from
                // the transfer screen.
                dismissTransferDialog();
                startTransfer();
            }
        });

        norsalioTransferButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissTransferDialog();
                startNorsaLioTransfer();
            }
        });

        cancelTransferButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissTransferDialog();
            }
        });

        // Reassigning the field drops the reference to any earlier dialog, so only the newest one
        // can be dismissed through dismissTransferDialog.
        transferDialog = builder.create();
        transferDialog.show();
    }

    /**
     * Login state, the fingerprint setting and the user's offline work are all cleared before the
     * network call. The device is therefore signed out locally even if the server request fails.
     */
    private void logout() {

        PaymentUtils.setLoggedIn(false);
        PaymentUtils.setFingerprintAuthenticationEnabled(false);
        OfflineWorkScheduler.getInstance(this).cancelOfflineWork(PaymentUtils.getUserId());

        // Success and failure both end in navigateToStackRoot, so the user always leaves this
        // screen. The content of the logout response is not checked.
        ServiceExecutor.execute(this, new ServiceCallback<LogoutResponse>() {

            @Override
            public LogoutResponse executeService() throws IOException {

                LogoutRequest logoutRequest = new LogoutRequest();
                logoutRequest.setSessionGuid(PaymentUtils.getSessionToken());
                return MerchantRestClient.getInstance().logout(logoutRequest);
            }

            @Override
            public void onSuccess(LogoutResponse logoutResponse) {

                navigateToStackRoot();
            }

            @Override
            public void handleException(Exception e) {
                navigateToStackRoot();
            }
        });
    }

    private void navigateToStackRoot() {

        // CLEAR_TOP with SINGLE_TOP removes activities above an existing StackRootActivity and,
        // when that instance is then on top, hands it this intent instead of creating a new one.
        // The signed_out extra is set to true for the root to read.
        Intent intent = new Intent(this, StackRootActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("signed_out", true);
        this.startActivity(intent);
        finish();
    }

    private void dismissTransferDialog() {

        // The field is null until showTransferDialog has run once. Calling dismiss on a dialog
        // that is no longer showing does nothing.
        if (transferDialog != null) {
            transferDialog.dismiss();
        }
    }

    private void startTransfer() {

        // A Receipt2 event built from the three strings is tracked before TransferActivity opens.
        // The other option, in startNorsaLioTransfer, opens its activity without tracking
        // anything.
        Receipt2 transferClickEvent =
                new Receipt2("Account", "Account", "TransferButton");
        TSYSApplication.getInstance().trackEvent(transferClickEvent);
        Intent intent = new Intent(this, TransferActivity.class);
        startActivity(intent);
    }

    private void startNorsaLioTransfer() {

        Intent intent = new Intent(this, NorsaLioTransferActivity.class);
        startActivity(intent);
    }

    private void loadAccountSummaryIntoViews() {

        // Values come from the cached settings, which the summary callback also updates and saves,
        // so the screen shows the last known values even offline. Each value passes through
        // displayOrPlaceholder and is kept in its String field, which becomes the baseline the
        // callback compares against.
        UserSettingsData currentSettings = PaymentUtils.getCurrentSettings();
        pendingAmount = displayOrPlaceholder(currentSettings.getAmountPending());
        processedLimit = displayOrPlaceholder(currentSettings.getAmountProcessedLimit());
        processedRemaining = displayOrPlaceholder(currentSettings.getAmountProcessedRemaining());
        availableBalance = displayOrPlaceholder(currentSettings.getAmountAvailableBalance());
        accountNumber = displayOrPlaceholder(currentSettings.getAccountNumber());
        expirationDate = displayOrPlaceholder(currentSettings.getAccountExpirationDate());

        // The view fields must already have been assigned by onStart. onResume always follows
        // onStart, so this holds on every resume.
        pendingAmountView.setText(pendingAmount);
        processedLimitView.setText(processedLimit);
        processedRemainingView.setText(processedRemaining);
        availableBalanceView.setText(availableBalance);
        accountNumberView.setText(accountNumber);
        expirationView.setText(expirationDate);
    }

    private void updateAccountNumberDescription() {

        String contentDescription;
        // TextUtils.isEmpty is true for both null and an empty string, and either case gives the
        // invalid-number description. Otherwise the number passes through
        // StringFormatter.spaceDigits for the content description only, and the visible text stays
        // as loadAccountSummaryIntoViews set it.
        if (!TextUtils.isEmpty(accountNumber)) {
            contentDescription = StringFormatter.spaceDigits(accountNumber);
        } else {
            contentDescription = getString(R.string.account_number_invalid);
        }

        accountNumberView.setContentDescription(contentDescription);
    }

    /**
     * Each section is driven by a named right checked with PaymentUtils.hasRight. Every branch
     * sets VISIBLE or GONE explicitly, so a right lost since the last resume hides its section
     * again.
     */
    private void updateSectionVisibility() {

        // Show available balance
        if (PaymentUtils.hasRight(this, "MobileAvailableBalance")) {
            findViewById(R.id.account_available_balance_layout).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.account_available_balance_layout).setVisibility(View.GONE);
        }

        // Show transfer button
        if (PaymentUtils.hasRight(this, "MobileTransferFunds")) {
            findViewById(R.id.account_transfer_button).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.account_transfer_button).setVisibility(View.GONE);
        }

        // Show processing summary
        boolean showProcessingSummary = false;
        // The flag becomes true if any of the three row rights is held. For example, holding only
        // MobileLimitRemaining gives one visible row and a true flag.
        if (PaymentUtils.hasRight(this, "MobileTransactionsInProcess")) {
            findViewById(R.id.account_pending_layout).setVisibility(View.VISIBLE);
            showProcessingSummary = true;
        }
        else {
            findViewById(R.id.account_pending_layout).setVisibility(View.GONE);
        }

        if (PaymentUtils.hasRight(this, "MobileLimitProcessed")) {
            findViewById(R.id.account_processed_layout).setVisibility(View.VISIBLE);
            showProcessingSummary = true;
        }
        else{
            findViewById(R.id.account_processed_layout).setVisibility(View.GONE);
        }

        if (PaymentUtils.hasRight(this, "MobileLimitRemaining")) {
            findViewById(R.id.account_remaining_layout).setVisibility(View.VISIBLE);
            showProcessingSummary = true;
        }
        else {
            findViewById(R.id.account_remaining_layout).setVisibility(View.GONE);
        }

        // Show processing summary if any of its rows is shown
        View processingSummaryView = findViewById(R.id.account_processing_summary_layout);
        if (showProcessingSummary) {
            processingSummaryView.setVisibility(View.VISIBLE);
        }
        else {
            processingSummaryView.setVisibility(View.GONE);
        }

        // Account info right overrides the processing summary visibility
        if (PaymentUtils.hasRight(this, "MobileAccountInfo")) {
            findViewById(R.id.account_processing_summary_layout).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.account_processing_summary_layout).setVisibility(View.GONE);
        }

        // Any one of these four rights is enough to show the container. For example, with only
        // MobileStoreCard held the OR below is true, and the layout becomes VISIBLE even when
        // every row inside it is GONE.
        boolean showProcess = PaymentUtils.hasRight(this, "MobileProcessCard");
        boolean showStore = PaymentUtils.hasRight(this, "MobileStoreCard");
        boolean showProcessLocal = PaymentUtils.hasRight(this, "MobileStoreLocal");
        boolean showStoredCardProcessing = PaymentUtils.hasRight(this, "MobileProcessStored");

        // Card processing rights decide the final visibility
        if (showStoredCardProcessing || showProcess || showProcessLocal || showStore) {
            findViewById(R.id.account_processing_summary_layout).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.account_processing_summary_layout).setVisibility(View.GONE);
        }
    }
    // endregion

    // region Overridden Methods

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Only the fixed parts are set up here: the layout, build label, currency name, bottom
        // menu and menu buttons. Account values are filled later by onStart and onResume.
        super.onCreate(savedInstanceState);
        // inflateContent comes from NavigationDrawerActivity rather than setContentView. The
        // layout is placed inside the drawer screen.
        inflateContent(R.layout.activity_account);
        ((TextView) findViewById(R.id.label_build_info)).setText(String.format(
                getString(R.string.build_info_version), "5.5.0", 171, "6a1847ee"));
        ImageView transactionButton = (ImageView) findViewById(R.id.transaction);
        ImageView helpButton = (ImageView) findViewById(R.id.help);

        TSYSApplication.getInstance().trackScreen("Account");

        View bottomBar = findViewById(R.id.bottom_menu);
        Region accountType = PaymentUtils.getAccountType();
        TextView currencyCodeText = (TextView) findViewById(R.id.account_currency_code);
        currencyCodeText.setText(PaymentUtils.getCurrencyName(this));
        // The bottom menu is shown only when the account type's toString equals CM, ignoring case.
        // A null account type hides it.
        if ((accountType != null && accountType.toString().equalsIgnoreCase("CM"))) {
            bottomBar.setVisibility(View.VISIBLE);
        } else {
            bottomBar.setVisibility(View.GONE);
        }

        // Taps on history are tracked as a Receipt2 event before TransactionHistoryActivity opens.
        // Taps on help open HelpActivity without tracking.
        transactionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Receipt2 trackingEvent =
                        new Receipt2("Menu", "Menu", "MenuTransactionHistory");
                TSYSApplication.getInstance().trackEvent(trackingEvent);
                Intent intent  = new Intent(AccountActivity.this,TransactionHistoryActivity.class);
                startActivity(intent);
            }
        });

        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent (AccountActivity.this, HelpActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {

        // Visibility is set before values are loaded. Both read shared state, so coming back from
        // another screen after rights or settings have changed refreshes the whole screen.
        super.onResume();

        // Set visibility of the different sections
        updateSectionVisibility();
        // Make sure the values are loaded up
        loadAccountSummaryIntoViews();
        updateAccountNumberDescription();
    }

    /**
     * The tap is tracked, then confirmation is requested through an AlertDialogFragment shown with
     * the support fragment manager. Cancel only tracks an event and leaves the user signed in.
     */
    public void onSignOutClicked(View view) {

        Receipt2 signoutClickEvent =
                new Receipt2("Account", "Account", "SignOutButton");
        TSYSApplication.getInstance().trackEvent(signoutClickEvent);

        AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(this);
        builder.setTitle(R.string.account_sign_out_text);
        builder.setMessage(R.string.account_sign_out_message_text);
        builder.setNegativeButton(R.string.account_cancel_text, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Receipt2 cancelEvent = new Receipt2("Account", "Account",
                                "AlertSignOutCancelButton");
                        TSYSApplication.getInstance().trackEvent(cancelEvent);
                    }
                });
        builder.setPositiveButton(R.string.account_sign_out_text, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Set once the user confirms; a cancelled prompt leaves the summary refreshing.
                signingOut = true;
                // Track the user's logout
                Receipt2 logoutEvent =
                        new Receipt2("Account", "Account", "AlertSignOutSignOutButton");
                TSYSApplication.getInstance().trackEvent(logoutEvent);
                logout();
            }
        });
        builder.show(getSupportFragmentManager());
    }

    @Override
    protected void onStart() {

        super.onStart();

        // Without a network no request is made, and the screen keeps the cached values that
        // onResume loads. The view lookups at the end of this method run in both cases.
        if (PaymentUtils.isNetworkConnected(this)) {

            ServiceExecutor.execute(this, new ServiceCallback<GetAccountSummaryResponse>() {

                @Override
                public GetAccountSummaryResponse executeService() throws IOException {

                    GetAccountSummaryRequest request = new GetAccountSummaryRequest();
                    request.setSessionGuid(PaymentUtils.getSessionToken());
                    return MerchantRestClient.getInstance().getAccountSummary(request);
                }

                @Override
                public void onSuccess(GetAccountSummaryResponse result) {

                    // A nonzero result code, or a sign-out already confirmed, skips every update
                    // and leaves the views and cached settings as they were.
                    if (result.getResultCode() == 0 && !signingOut) {
                        UserSettingsData currentSettings = PaymentUtils.getCurrentSettings();
                        BigDecimal availableBalanceAmount = result.getAvailableBalance();
                        // All four amounts follow the same steps: format, show, store in the
                        // cached settings, then compare with the field. If the value differs
                        // ignoring case, the field takes the new string and a change event is
                        // tracked. For example, if availableBalance held an older balance and the
                        // new formatted one differs, AvailableBalanceChanged is tracked once.
                        String availableBalanceStr =
                                PaymentUtils.formatCurrency(AccountActivity.this.getApplicationContext(),
                                        availableBalanceAmount, true, true);
                        availableBalanceView.setText(availableBalanceStr);
                        currentSettings.setAmountAvailableBalance(availableBalanceStr);

                        // The field is replaced only on a change, so an equal value leaves both
                        // the field and tracking untouched.
                        if (!availableBalance.equalsIgnoreCase(availableBalanceStr)) {
                            Receipt2 availableBalanceReceipt2 =
                                    new Receipt2("Account", "Account",
                                            "AvailableBalanceChanged");
                            availableBalance = availableBalanceStr;
                            TSYSApplication.getInstance().trackEvent(availableBalanceReceipt2);
                        }

                        String pendingAmountStr =
                                PaymentUtils.formatCurrency(AccountActivity.this.getApplicationContext(),
                                        result.getTransactionsInProcess(), true, true);
                        pendingAmountView.setText(pendingAmountStr);
                        currentSettings.setAmountPending(pendingAmountStr);

                        if (!pendingAmount.equalsIgnoreCase(pendingAmountStr)) {
                            Receipt2 pendingReceipt2 =
                                    new Receipt2("Account", "Account",
                                            "PendingAmountChanged");
                            pendingAmount = pendingAmountStr;
                            TSYSApplication.getInstance().trackEvent(pendingReceipt2);
                        }

                        String processedLimitStr =
                                PaymentUtils.formatCurrency(AccountActivity.this.getApplicationContext(),
                                        result.getLimitProcessed(), true, true);
                        processedLimitView.setText(processedLimitStr);
                        currentSettings.setAmountProcessedLimit(processedLimitStr);

                        if (!processedLimit.equalsIgnoreCase(processedLimitStr)) {
                            Receipt2 processedLimitReceipt2 =
                                    new Receipt2("Account", "Account",
                                            "LimitProcessedChanged");
                            processedLimit = processedLimitStr;
                            TSYSApplication.getInstance().trackEvent(processedLimitReceipt2);
                        }

                        String processedRemainingStr =
                                PaymentUtils.formatCurrency(AccountActivity.this.getApplicationContext(),
                                        result.getLimitRemaining(), true, true);
                        processedRemainingView.setText(processedRemainingStr);
                        currentSettings.setAmountProcessedRemaining(processedRemainingStr);

                        if (!processedRemaining.equalsIgnoreCase(processedRemainingStr)) {
                            Receipt2 processedRemainingReceipt2 =
                                    new Receipt2("Account", "Account",
                                            "LimitProcessedRemainingChanged");
                            processedRemaining = processedRemainingStr;
                            TSYSApplication.getInstance().trackEvent(processedRemainingReceipt2);
                        }

                        // String concatenation turns whatever getAccountNumber returns into text,
                        // and a null value would become the text null.
                        String accountNumberStr = "" + result.getAccountNumber();
                        accountNumberView.setText(accountNumberStr);
                        currentSettings.setAccountNumber(accountNumberStr);

                        if (!accountNumber.equalsIgnoreCase(accountNumberStr)) {
                            Receipt2 accountReceipt2 =
                                    new Receipt2("Account", "Account",
                                            "AccountNumberChanged");
                            accountNumber = accountNumberStr;
                            TSYSApplication.getInstance().trackEvent(accountReceipt2);
                        }

                        // The pattern uses a fixed US locale, giving an English month
                        // abbreviation, a two-digit day and a four-digit year regardless of the
                        // device language.
                        String expirationDateStr =
                                new SimpleDateFormat("MMM dd, yyyy", Locale.US).format(result.getAccountExpiration());
                        expirationView.setText(expirationDateStr);
                        currentSettings.setAccountExpirationDate(expirationDateStr);

                        if (!expirationDate.equalsIgnoreCase(expirationDateStr)) {
                            Receipt2 expirationReceipt2 =
                                    new Receipt2("Account", "Account",
                                            "ExpirationDateChanged");
                            expirationDate = expirationDateStr;
                            TSYSApplication.getInstance().trackEvent(expirationReceipt2);
                        }

                        // The settings are saved once, after all six values are stored, so the
                        // next onResume shows them even offline.
                        PaymentUtils.saveUserSettings(currentSettings);
                    }
                }

                // Failures are ignored, and the cached values that onResume loaded stay on screen.
                @Override
                public void handleException(Exception exception) {
                }
            });
        }

        // These lookups run on every onStart, after the request is started. onResume and the
        // summary callback both read these fields.
        pendingAmountView = (TextView) findViewById(R.id.account_pending_amount);
        processedLimitView = (TextView) findViewById(R.id.account_processed_limit);
        processedRemainingView = (TextView) findViewById(R.id.account_processed_remaining);
        accountNumberView = (TextView) findViewById(R.id.account_number);
        expirationView = (TextView) findViewById(R.id.account_expiration);
        availableBalanceView = (TextView) findViewById(R.id.account_available_balance);
    }

    public void onTransferClicked(View view) {

        // The transfer buttons the dialog offers depend on the session region checked in
        // showTransferDialog.
        showTransferDialog();
    }
    // endregion
}

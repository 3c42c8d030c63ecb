/*
 * PIN unlock screen for a returning user. A submitted PIN is checked by the server when a network
 * is available, or against the locally stored PIN key when not. On success it stores session data
 * and moves on through the navigation intent built by PaymentUtils; failures are counted and
 * eventually send the user back to sign in. When a stored PIN exists and fingerprint login is
 * enabled, each resume offers a fingerprint prompt that reuses the stored PIN, and a bottom-sheet
 * menu offers new-user and forgot-PIN links whose items get accessibility focus one after another.
 */
package com.norsalio.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.norsalio.mobile.R;
import com.norsalio.mobile.TSYSApplication;
import com.norsalio.mobile.widget.StyledTextView;
import com.norsalio.sdk.mobile.service.merchant.client.MerchantRestClient;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.AuthenticateTokenPinRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.AuthenticateTokenPinResponse;
import com.norsalio.sdk.transaction.DatabaseManager;

import java.io.IOException;

import payment.Receipt2;
import app.ui.AlertDialogFragment;
import app.payment.FingerprintDialogFragment;
import service.ServiceCallback;
import service.ServiceExecutor;
import app.payment.util.FingerprintHelper;
import app.payment.util.OfflineWorkScheduler;
import app.payment.util.PaymentUtils;
import app.payment.util.SettingsStore;

public class PinEnterActivity extends PinEntryActivity
{
    private static final String TAG = PinEnterActivity.class.getSimpleName();
    private BottomSheetBehavior bottomSheetBehavior;
    /**
     * A single instance is shared by the bottom-sheet callback and the outside-tap listener, so
     * removeCallbacks on it stops a focus walk in progress.
     */
    private AccessibilityNudger nudger = new AccessibilityNudger();
    /**
     * Bound to the main looper so the nudger's view calls run on the UI thread.
     */
    private Handler handler2 = new Handler(Looper.getMainLooper());

    // Moves accessibility focus through the given views one after another
    private class AccessibilityNudger
            implements Runnable
    {

        private View[] views;
        private int index;

        /**
         * Resets index so each expansion starts the walk again from the first view.
         */
        void setViews(View... views)
        {
            index = 0;
            this.views = views;
        }

        @Override
        public void run()
        {
            // Stops once every view has been visited. With three views the events fire at 0, 1.5
            // and 3 seconds, and the run at 4.5 seconds ends the chain.
            if(views == null || index >= views.length)
            {
                return;
            }

            views[index++].sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
            handler2.postDelayed(nudger, 1500);
        }
    }

    /**
     * When the encryption key is gone, all stored settings are wiped and encryption is set up
     * again before routing to sign-in as a new user.
     */
    private void checkPendingSignOut()
    {
        if (SettingsStore.isEncryptionKeyMissing())
        {
            SettingsStore.clearAll();

            TSYSApplication.getInstance().initEncryption();

            signInAsNewUser();
        }
    }

    private boolean checkPlayServices()
    {
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        // Zero is the Google Play services success status. Any other status is either shown as a
        // resolvable error dialog, with 9000 as its request code, or only logged.
        if (status != 0)
        {
            if (GoogleApiAvailability.getInstance().isUserResolvableError(status))
            {
                GoogleApiAvailability.getInstance().getErrorDialog(this, status, 9000).show();
            }
            else
            {
                Log.i(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    private void showTokenExpiredDialog()
    {
        // Continue returns to StackRootActivity flagged signed_out. The incoming extras are copied
        // first, so the signed_out value put afterwards takes precedence.
        new AlertDialogFragment.AlertDialogBuilder(this)
        .setTitle(R.string.pin_token_expired_title)
        .setMessage(R.string.pin_token_expired_text)
        .setRightButton(R.string.dialog_continue, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent loginIntent = new Intent(PinEnterActivity.this, StackRootActivity.class);
                Bundle extras = getIntent().getExtras();
                if(extras != null)
                {
                    loginIntent.putExtras(extras);
                }
                loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                loginIntent.putExtra("signed_out", true);
                startActivity(loginIntent);
            }
        })
        .show(getSupportFragmentManager());
    }

    /**
     * Reached from the two offline success paths: a typed PIN that matches the stored key, and a
     * fingerprint match without a network. It applies the stored account type to the session
     * before moving on.
     */
    private void proceedAfterPin()
    {
        applyAccountType();
        continueToNextScreen();
    }

    private void  showIncorrectPinDialog()
    {
        // Counts consecutive failures. If getPinAttempts returns 0, the count becomes 1 and the
        // message shows 4 left; at 3 it becomes 4 and shows 1 left. At 4 or more, the else branch
        // stores 0 and sends the user to sign in with change_pin set.
        int attempts = PaymentUtils.getPinAttempts();
        AlertDialogFragment.AlertDialogBuilder builder;
        if(attempts < 4)
        {
            attempts++;
            PaymentUtils.saveCurrentSettings(attempts);
            builder = new AlertDialogFragment.AlertDialogBuilder(this)
            .setTitle(getResources().getString(R.string.pin_incorrect))
            .setMessage((5 - attempts) + " " + getResources().getString(R.string.pin_attempts))
            .setRightButton(getResources().getString(R.string.dialog_continue), new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Continue only clears the typed digits so another PIN can be entered.
                    clearPin();
                }
            });
        }
        else
        {
            PaymentUtils.saveCurrentSettings(0);
            builder = new AlertDialogFragment.AlertDialogBuilder(this)
            .setTitle(R.string.pin_incorrect)
            .setMessage(R.string.pin_too_many_attempts)
            .setRightButton(R.string.dialog_continue, new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    Intent loginIntent = new Intent(PinEnterActivity.this, StackRootActivity.class);
                    Bundle extras = getIntent().getExtras();
                    if (extras != null)
                    {
                        loginIntent.putExtras(extras);
                    }
                    loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    loginIntent.putExtra("signed_out", true);
                    // Put after the copied extras, so signed_out and change_pin are true whatever
                    // the incoming extras held.
                    loginIntent.putExtra("change_pin", true);
                    startActivity(loginIntent);
                }
            });
        }

        builder.show(getSupportFragmentManager());
    }

    private void applyAccountType()
    {
        TSYSApplication.getInstance().setSession(PaymentUtils.getAccountType());
    }

    /**
     * useStoredPin is true on the fingerprint path, which sends the saved PIN key instead of the
     * typed digits. Both paths send the stored PIN token.
     */
    private void authenticateWithServer(final boolean useStoredPin)
    {
        ServiceExecutor.execute(this, new ServiceCallback<AuthenticateTokenPinResponse>()
        {
            @Override
            public AuthenticateTokenPinResponse executeService() throws IOException
            {
                AuthenticateTokenPinRequest request = new AuthenticateTokenPinRequest();

                request.setPin(useStoredPin ? PaymentUtils.getPinKey() : getPinValue());
                request.setPinToken(PaymentUtils.getPinToken());

                return MerchantRestClient.getInstance().authenticateTokenPin(request);
            }

            @Override
            public void onSuccess(AuthenticateTokenPinResponse response)
            {
                // Result 0 is success and 331 shows the token-expired dialog. Any other code is
                // treated as a wrong PIN and counted by showIncorrectPinDialog.
                if (response.getResultCode() == 0)
                {
                    // A typed PIN is saved only after the server accepts it, so the offline
                    // comparison in dismissPinScreen later has a server-accepted value to match.
                    if (!useStoredPin)
                    {
                        PaymentUtils.setPinKey(getPinValue());
                    }
                    // Passes 0 as the attempt count, as the offline success path and the lockout
                    // branch also do.
                    PaymentUtils.saveCurrentSettings(0);
                    PaymentUtils.setSessionToken(response.getSessionToken());
                    PaymentUtils.setTipRule(response.getTipRule());
                    // Granted rights are applied only when the response carries identity details.
                    if (response.getIdentityDetail() != null)
                    {
                        PaymentUtils.applyGrantedRights(PinEnterActivity.this, response.getIdentityDetail().getGrantedRights());
                    }
                    PaymentUtils.setCurrencyCountryNumber(response.getDefaultCountryCode());

                    setSessionRegion(response.getDefaultCountryCode());
                    continueToNextScreen();
                }
                else if(response.getResultCode() == 331)
                {
                    showTokenExpiredDialog();
                }
                else
                {
                    showIncorrectPinDialog();
                }
            }

            @Override
            public void handleException(Exception ex)
            {
                // A failed request is routed to the same dialog as an expired token. This sends
                // the user back to sign in instead of counting a failed attempt.
                showTokenExpiredDialog();
            }
        });
    }

    /**
     * Copies this screen's extras into the intent from createNavigationIntent, then empties its
     * own intent so that its extras, action, data and flags are forwarded only once.
     */
    private void continueToNextScreen()
    {
        Intent navigationIntent = PaymentUtils.createNavigationIntent(PinEnterActivity.this);
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            navigationIntent.putExtras(extras);
        }

        getIntent().replaceExtras(new Bundle());
        getIntent().setAction("");
        getIntent().setData(null);
        getIntent().setFlags(0);

        // Saved settings are cleared when card processing is disabled, or for a master merchant
        // when any are stored. Otherwise the next screen is told through app_settings_flow_updated
        // whether no settings are stored.
        if(PaymentUtils.isCardProcessingDisabled(getTsysApp())
                || (PaymentUtils.isMasterMerchant(getTsysApp()) && !SettingsStore.isSettingsEmpty()))
        {
            SettingsStore.clearSettings();
        }
        else
        {
            navigationIntent.putExtra("app_settings_flow_updated", SettingsStore.isSettingsEmpty());
        }

        startActivity(navigationIntent);
        // Finishing here means back from the next screen does not return to PIN entry.
        finish();
    }

    private void purgeExpiredData()
    {
        DatabaseManager.getInstance().purgeExpiredStoredPaymentMethods(null);
        DatabaseManager.getInstance().purgeExpiredTransactions(null);
    }

    private void showFingerprintPrompt()
    {
        FingerprintDialogFragment dialog = new FingerprintDialogFragment();
        dialog.setListener(new FingerprintHelper.FingerprintCallback()
        {
            @Override
            public void onSuccess()
            {
                // When online, a fingerprint match still goes through the server with the stored
                // PIN. Offline, it proceeds without any PIN check.
                if (PaymentUtils.isNetworkConnected(PinEnterActivity.this))
                {
                    authenticateWithServer(true);
                }
                else
                {
                    proceedAfterPin();
                }
            }

            @Override
            public void onError(String failure)
            {
            }
        });

        // Uses the framework fragment manager, not the support one used by the alert dialogs.
        dialog.show(getFragmentManager(), FingerprintDialogFragment.TAG);
    }

    private void signInAsNewUser()
    {
        Receipt2 event = new Receipt2("PinEntry", "PinEntry",
                "SignInAsNewUserLink");
        TSYSApplication.getInstance().trackEvent(event);

        // Fingerprint login is turned off, and the offline work scheduled for the current user id
        // is cancelled, before leaving.
        PaymentUtils.setFingerprintAuthenticationEnabled(false);

        OfflineWorkScheduler.getInstance(this).cancelOfflineWork(PaymentUtils.getUserId());

        Intent newIntent = new Intent(this, StackRootActivity.class);
        // CLEAR_TOP removes the activities above an existing StackRootActivity in the task, this
        // one included. SINGLE_TOP hands the intent to that instance instead of creating another.
        newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        newIntent.putExtra("signed_out", true);
        startActivity(newIntent);
    }

    @Override
    public void dismissPinScreen()
    {
        // Online, the server decides. Offline, the typed PIN must equal the stored PIN key, which
        // the online success path saves.
        if (PaymentUtils.isNetworkConnected(PinEnterActivity.this))
        {
            authenticateWithServer(false);
        }
        else
        {
            if (getPinValue().equals(PaymentUtils.getPinKey()))
            {
                PaymentUtils.saveCurrentSettings(0);
                proceedAfterPin();
            }
            else
            {
                showIncorrectPinDialog();
            }
        }
    }

    /**
     * Public with a View parameter, the signature Android requires for android:onClick handlers
     * declared in layouts.
     */
    public void dismissBottomSheet(View view)
    {
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    public void forgotPIN(View view)
    {
        Receipt2 event = new Receipt2("PinEntry", "PinEntry",
                "ForgotPinLink");
        TSYSApplication.getInstance().trackEvent(event);

        // The incoming extras are copied after change_pin and forgot_pin, so same-named incoming
        // values override them. This screen then finishes so it is not left under the login flow.
        Intent loginIntent = new Intent(PinEnterActivity.this, LoginActivity.class);
        loginIntent.putExtra("change_pin",true);
        loginIntent.putExtra("forgot_pin",true);
        Bundle extras = getIntent().getExtras();
        if(extras != null)
        {
            loginIntent.putExtras(extras);
        }
        startActivity(loginIntent);
        finish();
    }

    public void newUser(View view)
    {
        signInAsNewUser();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        setLayoutResId(R.layout.activity_pin_enter);
        super.onCreate(savedInstanceState);

        // Zero resources turn off the transition animation into this screen.
        overridePendingTransition(0, 0);

        if (getSupportActionBar() != null) { getSupportActionBar().hide(); }

        // Runs each time this screen is created, before any PIN is entered.
        purgeExpiredData();

        TSYSApplication.getInstance().trackScreen("PinEntry");

        TextView buildInfo = findViewById(R.id.label_build_info);
        buildInfo.setText(String.format(getString(R.string.build_info_version),
                "5.5.0", 171, "6a1847ee"));

        //BottomSheet set up
        View bottomSheet = findViewById(R.id.bottom_sheet);
        View bottomSheetOutside = findViewById(R.id.bottom_sheet_outside);
        // Tapping outside the sheet collapses it and cancels any pending focus step.
        bottomSheetOutside.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                handler2.removeCallbacks(nudger);
            }
        });

        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
        // A peek height of 0 hides the sheet completely when collapsed, so it appears only when
        // the menu button expands it.
        bottomSheetBehavior.setPeekHeight(0);

        final View newUserBtn = this.findViewById(R.id.pin_new_user);
        final View forgotPinText = this.findViewById(R.id.pin_forgot);
        final View dismissBottomSheetButton = this.findViewById(R.id.btn_dismiss_bottom_sheet);

        bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View bottomSheet, float slideOffset)
            {

            }

            @Override
            public void onStateChanged(View bottomSheet, int newState)
            {
                // Expanding starts the focus walk only when accessibility is enabled, and
                // collapsing cancels any pending step.
                switch(newState)
                {
                    case BottomSheetBehavior.STATE_EXPANDED:
                        AccessibilityManager am =
                                (AccessibilityManager) getSystemService(ACCESSIBILITY_SERVICE);
                        if (am != null && am.isEnabled())
                        {
                            nudger.setViews(newUserBtn, forgotPinText, dismissBottomSheetButton);
                            handler2.post(nudger);
                        }
                        break;
                    case BottomSheetBehavior.STATE_COLLAPSED:
                        handler2.removeCallbacks(nudger);
                        break;
                }
            }
        });

        ImageView menuBtn = (ImageView) this.findViewById(R.id.overflow_menu);
        menuBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        // Start with the menu collapsed
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

        // display user id
        StyledTextView userID = (StyledTextView)findViewById(R.id.user_id);
        userID.setText(PaymentUtils.getUserId());

        // Runs last, after the views are set up, and may launch new-user sign-in straight away.
        checkPendingSignOut();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Shows the Play services dialog or log line when services are unavailable; the screen
        // continues either way.
        checkPlayServices();

        // The prompt is offered only when a PIN key is stored, because a fingerprint success
        // authenticates with that stored PIN.
        if (!TextUtils.isEmpty(PaymentUtils.getPinKey())
                && PaymentUtils.isFingerprintEnabled())
        {
            showFingerprintPrompt();
        }
    }
}

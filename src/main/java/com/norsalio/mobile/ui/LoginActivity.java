/*
 * Signs a user in with a username and password. onCreate wires the views, fonts and listeners,
 * onResume sets the fingerprint switch and may fade the fields in, and loginButton_onClick sends
 * the credentials through ServiceExecutor. The response's result code picks the next screen. A
 * successful result reaches completeLogin, which saves the PIN token and the fingerprint choice
 * and forwards the incoming extras to PIN creation or PIN entry. The trimmed field values are
 * copied into instance fields at click time, so the background request and its callbacks all read
 * the same username and password.
 */
package com.norsalio.mobile.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ShareCompat;

import app.payment.util.MaskedPasswordTransformation;
import app.payment.util.PaymentIntentCleaner;
import app.payment.util.SettingsStore;
import app.payment.util.PaymentUtils;
import app.resources.AppConstants;
import app.ui.AlertDialogFragment;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.norsalio.mobile.R;
import com.norsalio.mobile.TSYSApplication;
import com.norsalio.mobile.widget.HiddenFunctionalityView;
import com.norsalio.sdk.domain.UserSettingsData;
import com.norsalio.sdk.mobile.service.merchant.client.MerchantRestClient;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.AuthenticateUsernamePasswordRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.AuthenticateUsernamePasswordResponse;
import com.norsalio.sdk.transaction.utils.LogHelper;
import com.norsalio.sdk.utils.LibraryConfigHelper;
import service.ServiceCallback;
import service.ServiceExecutor;
import payment.Receipt2;

import java.io.IOException;
import java.util.Stack;

public class LoginActivity extends BaseSessionActivity {
    private static final String LOG_TAG = LoginActivity.class.getName();

    private EditText usernameEditText;
    private EditText passwordEditText;
    private Button loginButton;
    private TextView forgotPasswordButton;
    private Button shareButton;
    private LinearLayout fingerprintPanel;
    private SwitchCompat fingerprintToggle;
    private HiddenFunctionalityView easterEggView;

    /**
     * Read once from the mAnimate_login extra in onCreate and cleared in onResume, so the fade-in
     * runs on the first resume only, not when the user comes back from another screen.
     */
    private boolean animateLogin;
    /**
     * Mirrors the switch through its listener. The setChecked calls in onResume update it only
     * when they change the switch state. completeLogin stores this value in the user settings.
     */
    private boolean fingerprintEnabled;

    /**
     * Set in loginButton_onClick and read by the request, the result handlers and completeLogin,
     * which never read the text boxes again.
     */
    private String username;
    private String password;

    /**
     * Makes both fields focusable. It runs at once when there is no animation, otherwise as the
     * onFinished callback of the last fade-in, so the fields gain focus only after they are
     * visible.
     */
    private Runnable focusRunnable = new Runnable() {
        @Override
        public void run() {
            usernameEditText.setFocusable(true);
            usernameEditText.setFocusableInTouchMode(true);
            passwordEditText.setFocusable(true);
            passwordEditText.setFocusableInTouchMode(true);
        }
    };

    /*
     * Chains fade-in animations so that each group of views starts when the previous animation ends.
     */
    private static class AnimationChain {
        private final Context context;
        /**
         * Only the top entry, the most recently added animation, is ever read through peek; older
         * entries stay on the stack untouched.
         */
        private final Stack<Animation> animations = new Stack<>();

        public AnimationChain(Context context) {
            this.context = context;
        }

        /**
         * Applies the start offset to the latest animation only; with an empty chain it does
         * nothing. In onResume the 100 ms offset lands on the username animation, the only one
         * added at that point.
         */
        public AnimationChain delayLast(long delayMillis) {
            if (!this.animations.isEmpty()) {
                this.animations.peek().setStartOffset(delayMillis);
            }

            return this;
        }

        /**
         * The first group is made visible and started at once. Each later group waits until the
         * previous animation ends, through a listener on it. One freshly loaded Animation is
         * shared by every view in the group.
         */
        public AnimationChain animateIn(int animationResId, View ... views) {
            final Animation anim = AnimationUtils.loadAnimation(this.context, animationResId);

            if (animations.isEmpty()) {
                for (View view : views) {
                    view.setVisibility(View.VISIBLE);
                    view.startAnimation(anim);
                }
            }
            else {
                // setAnimationListener replaces any earlier listener on that animation, so each
                // animation starts only the group added right after it.
                this.animations.peek().setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        for (View view : views) {
                            view.setVisibility(View.VISIBLE);
                            view.startAnimation(anim);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }

            this.animations.push(anim);

            return this;
        }

        /**
         * Must be the last call in a chain, because a later animateIn would replace this listener
         * on the same animation. With no animations added it does nothing, and the runnable never
         * runs.
         */
        public AnimationChain onFinished(final Runnable runnable) {
            if (!this.animations.isEmpty()) {
                this.animations.peek().setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        runnable.run();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }

            return this;
        }
    }

    /**
     * Removes the extra before showing the dialog, so a later onResume with the same intent does
     * not prompt again.
     */
    private void handleForgotPinExtra() {
        Intent intent = getIntent();
        boolean fromForgotPin = getIntent().getBooleanExtra("forgot_pin", false);
        if (fromForgotPin) {
            intent.removeExtra("forgot_pin");
            showMessageDialog(getString(R.string.pin_forgot_pin_reset_prompt), null);
        }
    }

    private void launchAccountLocked() {
        Intent intent = new Intent(LoginActivity.this, AccountLockedActivity.class);
        intent.putExtra("ACCOUNT_LOCKED_BY_AUTH_FAILED", true);
        startActivity(intent);
    }

    /**
     * Shares the log file URI through a chooser. The read-URI grant lets the receiving app open
     * the content URI. setType is applied to the built intent, so it decides the MIME type used to
     * find receivers.
     */
    private void sendLogs() {
        Uri uriForFile = LogHelper.getLogFileUri(this);
        Intent intent = new ShareCompat.IntentBuilder(this).setStream(uriForFile)
                .setSubject("")
                .getIntent();

        // add this flag before creating the chooser.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("text/email");
        startActivity(Intent.createChooser(intent, "Send Logs"));
    }

    /**
     * One OK button with no handler, so the dialog only dismisses and the user stays on the login
     * form.
     */
    private void showLoginError(String message) {
        AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(this);
        builder.setTitle(R.string.login_error);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.OK, null);
        builder.show(getSupportFragmentManager());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        setContentView(R.layout.activity_login);
        TSYSApplication.getInstance().trackScreen("Login");

        // The extra is removed right after reading, so if the activity is recreated from the same
        // intent the fade-in is not replayed.
        animateLogin = getIntent().getBooleanExtra("mAnimate_login", false);
        getIntent().removeExtra("mAnimate_login");

        // Fills the build-info label from a format resource with fixed arguments.
        TextView buildInfoText = (TextView)findViewById(R.id.label_build_info);
        buildInfoText.setText(String.format(getString(R.string.build_info_version),
                "5.5.0", 171, "6a1847ee"));

        usernameEditText = findViewById(R.id.username_text_view);
        passwordEditText = findViewById(R.id.password_text_view);
        loginButton = findViewById(R.id.login_button);
        forgotPasswordButton = findViewById(R.id.forgot_password_button);

        shareButton = findViewById(R.id.btn_share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendLogs();
            }
        });

        fingerprintPanel = findViewById(R.id.fingerprint_authentication_toggle_panel);
        fingerprintToggle = findViewById(R.id.toggle_fingerprint_authentication);
        fingerprintToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                fingerprintEnabled = isChecked;
            }
        });

        tintSwitch(fingerprintToggle);

        easterEggView = findViewById(R.id.easter_egg);

        forgotPasswordButton.setPaintFlags(forgotPasswordButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // Taps on the hidden view are tracked only when LibraryConfigHelper.isDebug() is true.
        easterEggView.setTrackingEnabled(LibraryConfigHelper.isDebug());

        easterEggView.setListener(new HiddenFunctionalityView.OnTapListener() {
            @Override
            public void onTap() {
                // easter egg functionality
                shareButton.setVisibility(View.VISIBLE);
                // Tracking is switched off after the first onTap, so the share button is revealed
                // once and later taps do nothing.
                easterEggView.setTrackingEnabled(false);
            }
        });

        // populate the default username in the username text view
        usernameEditText.setText(AppConstants.DEFAULT_USERNAME);

        // INVISIBLE keeps each field's layout space while hidden. AnimationChain sets each group
        // to VISIBLE as its fade-in starts in onResume. Without animation, focus is enabled
        // straight away.
        if (animateLogin) {
            usernameEditText.setVisibility(View.INVISIBLE);
            passwordEditText.setVisibility(View.INVISIBLE);
            loginButton.setVisibility(View.INVISIBLE);
            forgotPasswordButton.setVisibility(View.INVISIBLE);
        }
        else {
            focusRunnable.run();
        }

        //Set fonts
        final Typeface fontAwesomeFont = Typeface.createFromAsset(getAssets(), "fonts/tsys_icon_font.ttf");
        final Typeface sf_Thin = Typeface.createFromAsset(getAssets(), "fonts/SF-UI-Display-Thin.otf");

        passwordEditText.setTypeface(sf_Thin);
        passwordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // An empty field shows its hint in the thin font at size 22. Once any text exists,
                // it switches to the icon font at size 10 with 0.3 letter spacing, so the masked
                // characters are drawn with icon glyphs. Letter spacing is only set on API 21 and
                // up, where setLetterSpacing exists.
                if (editable.length() > 0) {

                    passwordEditText.setTypeface(fontAwesomeFont);
                    passwordEditText.setTextSize(10f);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                        passwordEditText.setLetterSpacing(0.3f);
                } else {
                    passwordEditText.setTypeface(sf_Thin);
                    passwordEditText.setTextSize(22);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                        passwordEditText.setLetterSpacing(0);

                }
            }
        });
        // Applied after the watcher, so the masked text is what the icon font renders.
        passwordEditText.setTransformationMethod(new MaskedPasswordTransformation());


        // Remove default transition animations for activity
        overridePendingTransition(0, 0);

        // If the encryption key has been lost for some reason, re-initialize it
        if (SettingsStore.isEncryptionKeyMissing()) {
            // Rebuilds the encryption key when the settings store reports it missing, before any
            // login can save settings.
            TSYSApplication.getInstance().initEncryption();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on every resume, but the extra is removed on first use, so the prompt shows
        // once.
        handleForgotPinExtra();

        // if we don't have hardware support, don't show the option to enable fingerprint authentication
        if (!PaymentUtils.isFingerprintAvailable(this)) {
            // Without fingerprint support, the panel is hidden and the switch forced off, so
            // completeLogin stores false. With support, the switch is set on at every resume,
            // which overrides an earlier choice to turn it off.
            fingerprintPanel.setVisibility(View.GONE);
            fingerprintToggle.setChecked(false);
        }
        else {
            fingerprintToggle.setChecked(true);
        }

        if (animateLogin) {
            // Cleared before the chain starts. The username fades in first, then the password,
            // then the button and link together. focusRunnable runs when the last fade-in ends.
            animateLogin = false;

            // Animate in login components
            new AnimationChain(this)
                    .animateIn(R.anim.login_fade_in, usernameEditText)
                    .delayLast(100)
                    .animateIn(R.anim.login_fade_in, passwordEditText)
                    .animateIn(R.anim.login_fade_in, loginButton, forgotPasswordButton)
                    .onFinished(focusRunnable);
        }
    }

    /**
     * Handler for the onClick event of the Forgot Password button.
     * @param view The Forgot Password button that was clicked.
     */
    public void onForgotPasswordClicked(View view) {
        // The analytics event is sent before the network check, so it is recorded even when
        // offline.
        Receipt2 builder = new Receipt2("Login", "Login", "ForgotPasswordLink");
        TSYSApplication.getInstance().trackEvent(builder);

        if (PaymentUtils.isNetworkConnected(this)) {
            String enteredExistingUsername = usernameEditText.getText().toString().trim();

            // The username is trimmed, so a field holding only spaces counts as empty and shows
            // the enter-username dialog instead of opening ForgotPasswordActivity.
            if (!enteredExistingUsername.equals(""))
            {
                // If a username was entered, launch the Forgot Password Activity
                Intent forgotPassIntent = new Intent(this, ForgotPasswordActivity.class);
                forgotPassIntent.putExtra("username", enteredExistingUsername);
                startActivity(forgotPassIntent);
            }
            else
            {
                // Otherwise, display a message asking the user to enter their username
                AlertDialogFragment.AlertDialogBuilder builder1 = new AlertDialogFragment.AlertDialogBuilder(this);
                builder1.setTitle(R.string.login_forgot_password_dialog_error_title);
                builder1.setMessage(R.string.login_forgot_password_dialog_error_text);
                builder1.setPositiveButton(R.string.OK, null);
                builder1.show(getSupportFragmentManager());
            }
        }
        else {
            showNoConnectionDialog();
        }
    }

    /**
     * Both values are trimmed before saving, so surrounding spaces in the password are removed
     * too. Offline, the no-connection dialog is shown and nothing is sent.
     */
    public void loginButton_onClick(View view) {
        username = usernameEditText.getText().toString().trim();
        password = passwordEditText.getText().toString().trim();

        Receipt2 builder = new Receipt2("Login", "Login", "LoginButton");
        TSYSApplication.getInstance().trackEvent(builder);

        if (PaymentUtils.isNetworkConnected(this)) {
            ServiceExecutor.execute(this, new ServiceCallback<AuthenticateUsernamePasswordResponse>() {
                @Override
                public AuthenticateUsernamePasswordResponse executeService() throws IOException {
                    // Built from the instance fields captured at click time, not from the text
                    // boxes.
                    AuthenticateUsernamePasswordRequest authUsernamePassRequest = new AuthenticateUsernamePasswordRequest();
                    authUsernamePassRequest.setUsername(username);
                    authUsernamePassRequest.setPassword(password);
                    return MerchantRestClient.getInstance().authenticateUsernamePassword(authUsernamePassRequest);
                }

                @Override
                public void onSuccess(AuthenticateUsernamePasswordResponse authUsernamePassResponse) {
                    // Result 0 completes the login. Results 340, 333 and 338 each open their own
                    // screen. Any other code shows the result message from the response.
                    switch (authUsernamePassResponse.getResultCode()) {
                        case 0: {
                            String pinToken = authUsernamePassResponse.getPinToken();

                            // store username in Crashlytics
                            FirebaseCrashlytics.getInstance().setUserId(username);

                            completeLogin(pinToken);
                            break;
                        }
                        // Passes the credentials on and finishes this activity, so back does not
                        // return to the login form.
                        case 340: {
                            Intent intent = new Intent(LoginActivity.this, FirstLoginPasswordActivity.class);
                            intent.putExtra("username", username);
                            intent.putExtra("password", password);
                            startActivity(intent);
                            finish();
                            break;
                        }
                        case 333: {
                            // A change key equal to the compared constant opens the locked-account
                            // screen. Any other key runs the forgot-password handler, which again
                            // needs a network connection and a non-empty username field.
                            String key = authUsernamePassResponse.getChangeKey();
                            if ("00000000-0000-0000-0000-000000000000".equals(key)) {
                                launchAccountLocked();
                            }
                            else {
                                onForgotPasswordClicked(null);
                            }
                            break;
                        }
                        case 338: {
                            // Unlike the 340 case, this screen does not finish, so back returns to
                            // the login form.
                            Intent intent = new Intent(LoginActivity.this, CreateSecurityQuestionActivity.class);
                            intent.putExtra("username", username);
                            intent.putExtra("password", password);
                            startActivity(intent);
                            break;
                        }
                        default: {
                            showLoginError(authUsernamePassResponse.getResult().getResultMessage());
                            break;
                        }
                    }
                }

                @Override
                public void handleException(Exception exception) {
                    // Logs the full exception but shows the user only the generic web-service
                    // error text.
                    Log.e(LOG_TAG, "Exception while processing AuthenticateUsernamePasswordRequest: " + exception.getLocalizedMessage(), exception);
                    showLoginError(getString(R.string.dialog_webservice_error));
                }
            });
        }
        else {
            showNoConnectionDialog();
        }
    }

    /**
     * Completes the login process and moves on to PIN creation or PIN entry.
     */
    public void completeLogin(String pinToken) {
        // The user id is set before initDatabase and before the settings are read, so both calls
        // run with the new user recorded.
        PaymentUtils.setUserId(username);

        TSYSApplication.getInstance().initDatabase();

        // Save the user's PIN Token and mark the user as logged in.
        UserSettingsData settings = PaymentUtils.getCurrentSettings();
        settings.setLoggedIn(true);
        settings.setPinToken(pinToken);
        // The PIN key is cleared, so no PIN is kept from an earlier session. PinConfirmActivity
        // stores a new key only after a successful SetPin.
        settings.setPinKey(null);
        settings.setFingerprintAuthenticationEnabled(fingerprintEnabled);
        PaymentUtils.saveUserSettings(settings);
        PaymentUtils.setTerminalUpdateShown(false);

        Intent intent;

        // The change_pin extra takes priority. Otherwise, a non-null token that differs from the
        // constant leads to PIN entry, and a null or constant token leads to PIN creation.
        if (getIntent().getBooleanExtra("change_pin", false)) {
            intent = new Intent(LoginActivity.this, PinCreateActivity.class);
            intent.putExtra("change_pin", true);
        }
        else if (pinToken != null && !"00000000-0000-0000-0000-000000000000".equals(pinToken)) {
            intent = new Intent(LoginActivity.this, PinEnterActivity.class);
        }
        else {
            intent = new Intent(LoginActivity.this, PinCreateActivity.class);
        }

        // All incoming extras are copied first. Username and password are put afterwards, so they
        // override any copies of those keys in the bundle.
        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            intent.putExtras(bundle);
        }

        intent.putExtra("username", username);
        intent.putExtra("password", password);

        // remove the url extras from the incoming intent
        PaymentIntentCleaner.clearUrlExtras(getIntent());
        // putExtras has already copied the extras into the outgoing intent, so clearing the URL
        // extras from the incoming intent does not remove them from the next screen.
        startActivity(intent);
        finish();
    }
}

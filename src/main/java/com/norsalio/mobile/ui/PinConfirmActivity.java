/*
 * Second step of PIN setup: the user re-enters the PIN that arrives in the pin_number extra, and
 * dismissPinScreen compares the two. A match sends SetPin with the username and password from the
 * intent, stores the returned tokens, then authenticates the new token and opens StackRootActivity
 * whatever that call returns. A mismatch shows a dialog, then goes back to PIN creation with one
 * fewer attempt, or to login when no attempts are left. Back and the home button return to PIN
 * creation and forward the incoming extras.
 */
package com.norsalio.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import app.payment.util.PaymentUtils;
import app.ui.AlertDialogFragment;
import com.norsalio.mobile.R;
import com.norsalio.mobile.TSYSApplication;
import com.norsalio.sdk.mobile.service.merchant.client.MerchantRestClient;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.AuthenticateTokenPinRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.AuthenticateTokenPinResponse;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.SetPinRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.SetPinResponse;
import service.ServiceCallback;
import service.ServiceExecutor;

import java.io.IOException;

public class PinConfirmActivity extends PinEntryActivity {
    /**
     * The PIN typed on the create screen, read from pin_number in onCreate.
     */
    private String pin;
    private String username;
    private String password;

    /**
     * Remaining retries from pin_creation_attempts. It defaults to 0, so a missing extra sends the
     * first mismatch straight back to login.
     */
    private int pinCreationAttempts;

    /**
     * The two explicit puts only set values that the bundle copy below already carries. The copy
     * then adds every other extra, including pin_number, username and password.
     */
    private void returnToPinCreate() {
        Intent intent = new Intent(PinConfirmActivity.this, PinCreateActivity.class);

        if (getIntent().getBooleanExtra("change_pin", false)) {
            intent.putExtra("change_pin", true);
        }

        if (getIntent().getBooleanExtra("forgot_password_flow", false)) {
            intent.putExtra("forgot_password_flow", true);
        }

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            intent.putExtras(bundle);
        }

        startActivity(intent);
        finish();
    }

    private void launchStackRoot()
    {
        Intent intent = new Intent(PinConfirmActivity.this, StackRootActivity.class);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            intent.putExtras(bundle);
        }

        // CLEAR_TOP with SINGLE_TOP reuses an existing StackRootActivity in the task: the
        // activities above it are cleared and it receives this intent, instead of a new instance
        // being stacked. force_start is put after the bundle copy, so it overrides any incoming
        // value.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("force_start", true);

        startActivity(intent);

        // Calls the base implementation, not this class's override, which would run the PIN
        // comparison again.
        PinConfirmActivity.super.dismissPinScreen();
    }

    private void authenticateToken()
    {
        // Offline, the token check is skipped and StackRoot opens directly.
        if (PaymentUtils.isNetworkConnected(this))
        {
            ServiceExecutor.execute(this, new ServiceCallback<AuthenticateTokenPinResponse>() {

                @Override
                public AuthenticateTokenPinResponse executeService() throws IOException {
                    AuthenticateTokenPinRequest authenticatTokenPinRequest = new AuthenticateTokenPinRequest();
                    authenticatTokenPinRequest.setPin(pin);
                    authenticatTokenPinRequest.setPinToken(PaymentUtils.getPinToken());

                    return MerchantRestClient.getInstance().authenticateTokenPin(authenticatTokenPinRequest);
                }

                @Override
                public void onSuccess(AuthenticateTokenPinResponse authenticateTokenPinResponse) {
                    // StackRoot opens whatever the result code. The currency country number and
                    // the region are only updated on result 0.
                    if (authenticateTokenPinResponse.getResultCode() == 0)
                    {
                        // login to app has been completed - continue on to StackRoot
                        PaymentUtils.setCurrencyCountryNumber(authenticateTokenPinResponse.getDefaultCountryCode());
                        setSessionRegion(authenticateTokenPinResponse.getDefaultCountryCode());
                    }

                    launchStackRoot();
                }

                @Override
                public void handleException(Exception e) {
                    // The PIN is already registered; continue as when there is no network connection.
                    launchStackRoot();
                }
            });
        }
        else
        {
            // skip authenticateTokenPin() when there is no network connection
            launchStackRoot();
        }
    }

    @Override
    public void dismissPinScreen() {
        // A null pin never equals the typed value, so a missing pin_number always takes the
        // mismatch path.
        if (getPinValue().equals(pin)) {
            ServiceExecutor.execute(this, new ServiceCallback<SetPinResponse>() {
                @Override
                public SetPinResponse executeService() throws IOException {

                    SetPinRequest setPinRequest = new SetPinRequest();
                    setPinRequest.setPin(pin);
                    setPinRequest.setPassword(password);
                    setPinRequest.setUsername(username);

                    return MerchantRestClient.getInstance().setPin(setPinRequest);
                }

                @Override
                public void onSuccess(SetPinResponse setPinResponse) {
                    // On result 0, stores the PIN key, PIN token, session token and tip rule, and
                    // applies granted rights only when identity detail is present, then checks the
                    // new token. Any other code shows the server's message and leaves the user on
                    // this screen.
                    if (setPinResponse.getResultCode() == 0) {
                        PaymentUtils.setPinKey(pin);
                        PaymentUtils.setPinToken(setPinResponse.getPinToken());
                        PaymentUtils.setSessionToken(setPinResponse.getSessionToken());
                        PaymentUtils.setTipRule(setPinResponse.getTipRule());

                        if (setPinResponse.getIdentityDetail() != null)
                        {
                            PaymentUtils.applyGrantedRights(PinConfirmActivity.this,
                                    setPinResponse.getIdentityDetail().getGrantedRights());
                        }
                        authenticateToken();
                    } else {
                        PaymentUtils.showErrorDialog(PinConfirmActivity.this, getSupportFragmentManager(), setPinResponse.getResult().getResultMessage());
                    }
                }

                @Override
                public void handleException(Exception exception) {
                    // Show unable to complete.
                    PaymentUtils.showErrorDialogResource(PinConfirmActivity.this, getSupportFragmentManager(), R.string.dialog_webservice_error);
                }
            });
        }
        else {
            // The dialog text depends on whether this is a PIN change or a first-time PIN.
            final boolean resetPin = getIntent().getBooleanExtra("change_pin", false);

            int message;

            if (resetPin) {
                message = R.string.pin_reset_mismatch_message;
            }
            else {
                message = R.string.pin_mismatch_message;
            }

            AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(PinConfirmActivity.this);
            builder.setTitle(R.string.pin_mismatch_title);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.OK, new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent;
                    final boolean forgotPassFlow = getIntent().getBooleanExtra("forgot_password_flow", false);
                    // Example: with 2 attempts left, a mismatch reopens PIN creation with 1. With
                    // 1 left it passes 0, and with 0 the next mismatch goes to login.
                    if (pinCreationAttempts > 0) {
                        intent = new Intent(PinConfirmActivity.this, PinCreateActivity.class);
                        Bundle bundle = getIntent().getExtras();

                        // Incoming extras first, so the lowered attempt count replaces the old one.
                        if (bundle != null) {
                            // The bundle is copied first, so the puts below override change_pin,
                            // the attempt count, username and password.
                            intent.putExtras(bundle);
                        }
                        // change_pin is forced to true on every retry, whatever the incoming
                        // intent held.
                        intent.putExtra("change_pin", true);
                        intent.putExtra("pin_creation_attempts", pinCreationAttempts - 1);
                        intent.putExtra("password", getIntent().getStringExtra("password"));
                        intent.putExtra("username", getIntent().getStringExtra("username"));
                        if (forgotPassFlow) {
                            intent.putExtra("forgot_password_flow", true);
                        }

                        startActivity(intent);
                        // The base dismiss is used so the comparison in this class's override does
                        // not run again.
                        PinConfirmActivity.super.dismissPinScreen();
                    }
                    else {
                        // With no attempts left, all extras go to the login screen and this
                        // activity finishes.
                        intent = new Intent(PinConfirmActivity.this, LoginActivity.class);
                        Bundle bundle = getIntent().getExtras();

                        if (bundle != null) {
                            intent.putExtras(bundle);
                        }

                        startActivity(intent);
                        finish();
                    }
                }
            });
            builder.show(getSupportFragmentManager());
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press only hides a visible keypad. Pressing back again returns to PIN
        // creation.
        if (keypad.getVisibility() == View.VISIBLE){
            keypad.hideKeypad();
        } else {
            returnToPinCreate();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reuses the PIN-create layout. Only the instruction text is changed below.
        setLayoutResId(R.layout.activity_pin_create);
        super.onCreate(savedInstanceState);
        TSYSApplication.getInstance().trackScreen("ConfirmPin");

        pinCreationAttempts = getIntent().getIntExtra("pin_creation_attempts", 0);
        Bundle bundle = getIntent().getExtras();

        // pin_number holds the PIN from the create step. If the key is missing, pin is null and
        // every comparison fails.
        pin = bundle.getString("pin_number");
        password = getIntent().getStringExtra("password");
        username = getIntent().getStringExtra("username");

        TextView pinInstructionsText = (TextView) findViewById(R.id.pin_instructions);
        pinInstructionsText.setText(getString(R.string.pin_confirm));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        // Only the home item is handled and consumed here; any other item returns false, so it is
        // left for others to handle.
        switch (item.getItemId()) {
            case android.R.id.home:
                returnToPinCreate();
                result = true;
                break;
        }
        return result;
    }
}

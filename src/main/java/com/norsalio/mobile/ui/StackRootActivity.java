package com.norsalio.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.norsalio.mobile.R;

import app.payment.util.PaymentIntentCleaner;
import app.payment.util.PaymentUtils;

/**
 * Acts as the root of the task and starts the requested activity flow.
 **/

public class StackRootActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stack_root);
	}

	/**
     * Copies the start flags and the url_* extras of a new intent into the current intent.
     *
     * @param intent the new intent
     */
    @Override
    protected void onNewIntent(final Intent intent) {

        // Writes the new flags into the intent this activity already holds, so onResume reads them
        // there; an absent flag is written as false.
        final Intent stackRootIntent = getIntent();

        final boolean signedOut = intent.getBooleanExtra("signed_out", false);
        final boolean firstStart = intent.getBooleanExtra("first_start", false);
        final boolean forceStart = intent.getBooleanExtra("force_start", false);
        final boolean exitApp = intent.getBooleanExtra("exit_app", false);
        final boolean changePin = intent.getBooleanExtra("change_pin", false);


        stackRootIntent.putExtra("signed_out", signedOut);
        stackRootIntent.putExtra("first_start", firstStart);
        stackRootIntent.putExtra("force_start", forceStart);
        stackRootIntent.putExtra("exit_app", exitApp);
        stackRootIntent.putExtra("change_pin", changePin);

        // A launch URL opened before the first sign-in comes back here from PinConfirmActivity;
        // only its url_* extras are kept (not the user name and password beside them), so the
        // force_start branch hands them on.
        final Bundle urlExtras = intent.getExtras();
        if (urlExtras != null) {
            urlExtras.keySet().removeIf(key -> !key.startsWith("url_"));
            stackRootIntent.putExtras(urlExtras);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        final Intent stackRootIntent = getIntent();

        //Finish the app is explictly set to true to leave the StackRootActivity
        if (stackRootIntent.getBooleanExtra("exit_app", false)) {
            finish();
            return;
        }

        final Intent intent;
        // first_start defaults to true, so a launch without the extra takes this branch; it is
        // then cleared so later resumes fall through.
        if (stackRootIntent.getBooleanExtra("first_start", true)) {
            // first start
            stackRootIntent.putExtra("first_start", false);
            // Check if the user is logged in. If not, goto the Login screen
            final boolean isLoggedIn = PaymentUtils.isUserLoggedIn();
            final String pinToken = PaymentUtils.getPinToken();
            // The PIN screen is used only when the user is logged in and a PIN token exists.
            if (isLoggedIn && pinToken != null) {
                intent = new Intent(this, PinEnterActivity.class);
            } else {
                intent = new Intent(this, LoginActivity.class);
                intent.putExtra("mAnimate_login", true);
            }
            //Set the url scheme extras
            final Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // Forwards all extras, including the url_* values put by the splash screen.
                intent.putExtras(extras);
            }
        } else if (stackRootIntent.getBooleanExtra("signed_out", false)) {
            // signed out
            stackRootIntent.putExtra("signed_out", false);
            PaymentUtils.setLoggedIn(false);
            intent = new Intent(this, LoginActivity.class);
            intent.putExtra("mAnimate_login", true);
            if (getIntent().getBooleanExtra("change_pin", false)) {
                intent.putExtra("change_pin", true);
            }
            startActivity(intent);
            return;
        } else if (stackRootIntent.getBooleanExtra("force_start", false)) {
            // force start
            stackRootIntent.putExtra("force_start", false);
            intent = PaymentUtils.createNavigationIntent(this);
            intent.putExtras(stackRootIntent);
        } else {
            // With no flag set, this is a return to the root, so the task ends.
            Log.v("StackRootActivity", "back button, ending ap");
            finish();
            return;
        }

        // Runs after the extras were copied into intent on the first-start and force-start paths,
        // so the started activity keeps them.
        PaymentIntentCleaner.clearUrlExtras(getIntent());
        startActivity(intent);
    }
}

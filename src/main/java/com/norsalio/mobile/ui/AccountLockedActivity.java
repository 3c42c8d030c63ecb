/*
 * Tells the user why their account is locked and lets them dial the support number shown on
 * screen. onCreate hides the action bar, sets the layout and picks the explanation from boolean
 * intent extras. onCallSupportClicked builds a tel: URI from the phone view's current text and
 * opens the dialer with it.
 */
package com.norsalio.mobile.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.norsalio.mobile.R;

public class AccountLockedActivity extends BaseSessionActivity {

    private TextView phoneNumberView;
    private TextView descriptionView;

    public void onCallSupportClicked(View view) {

        // ACTION_DIAL opens the dialer with the number filled in but does not place the call, so
        // no call permission is needed.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        Uri data = Uri.parse("tel:" + phoneNumberView.getText().toString());
        intent.setData(data);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        setContentView(R.layout.activity_account_locked);

        phoneNumberView = (TextView) findViewById(R.id.account_locked_phone_number_text);
        descriptionView = (TextView) findViewById(R.id.account_locked_description);

        // Check the extras to determine the Locked reason
        Bundle extras = getIntent().getExtras();
        // getBoolean returns false for a missing key. With no extras, or none of these three set,
        // the layout's default description stays.
        if (extras != null) {
            boolean isAccountLockedByAuthenticationFailed = extras.getBoolean("ACCOUNT_LOCKED_BY_AUTH_FAILED");
            boolean isAccountLockedBySecurityQuestionsFailed = extras.getBoolean("ACCOUNT_LOCKED_BY_SECURITY_QUESTIONS_FAILED");
            boolean isAccountLockedByNotEnoughSecurityQuestions = extras.getBoolean("ACCOUNT_LOCKED_BY_NOT_ENOUGH_SECURITY_QUESTIONS");

            // Only one locked reason is shown
            if (isAccountLockedByAuthenticationFailed) {
                descriptionView.setText(getString(R.string.account_locked_explanation_auth_failed));
            } else if (isAccountLockedBySecurityQuestionsFailed) {
                descriptionView.setText(getString(R.string.account_locked_explanation_security_questions_failed));
            } else if (isAccountLockedByNotEnoughSecurityQuestions) {
                descriptionView.setText(getString(R.string.account_locked_explanation_not_enough_security_questions));
            }
        }
    }
}

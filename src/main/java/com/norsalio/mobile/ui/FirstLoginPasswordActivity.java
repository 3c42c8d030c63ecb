/*
 * Makes a user who is signing in for the first time replace the password they signed in with, then
 * sends them to the next setup step. onCreate reads the username and current password from the
 * launching intent and sets up two masked entry fields. Each field switches font and letter
 * spacing as it goes between empty and non-empty. saveButton_onClick checks the entries locally,
 * checks the network and sends a change-password request. After a successful change,
 * loadChallengeQuestions asks the server how many challenge questions the user has, and the answer
 * picks PIN creation or security-question setup; both routes finish this activity.
 */
package com.norsalio.mobile.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import app.payment.util.MaskedPasswordTransformation;
import app.payment.util.PaymentUtils;
import app.ui.AlertDialogFragment;

import com.norsalio.mobile.R;
import com.norsalio.sdk.mobile.service.merchant.client.MerchantRestClient;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.ChangePasswordRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.ChangePasswordResponse;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.GetChallengeQuestionsRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.GetChallengeQuestionsResponse;

import service.ServiceCallback;
import service.ServiceExecutor;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FirstLoginPasswordActivity extends BaseSessionActivity
{
    private static final String TAG = FirstLoginPasswordActivity.class.getSimpleName();
    private EditText passwordText;
    private EditText confirmPasswordText;
    /**
     * Both values come from the "username" and "password" intent extras in onCreate.
     * currentPassword is overwritten with the new password once the server accepts the change.
     */
    private String username;
    private String currentPassword;

    /**
     * Runs only after a successful password change. executeService does the network call for
     * ServiceExecutor, and onSuccess or handleException then handles the result.
     */
    private void loadChallengeQuestions()
    {
        ServiceExecutor.execute(this, new ServiceCallback<GetChallengeQuestionsResponse>()
        {
            @Override
            public GetChallengeQuestionsResponse executeService() throws IOException
            {
                final GetChallengeQuestionsRequest request = new GetChallengeQuestionsRequest();
                request.setUsername(username);

                return MerchantRestClient.getInstance().getChallengeQuestions(request);
            }

            @Override
            public void onSuccess(GetChallengeQuestionsResponse response)
            {
                // Needs result code 0 and at least three questions. For example, code 0 with 3
                // questions goes to PIN creation, while code 0 with 2 questions, or any non-zero
                // code, goes to security-question setup.
                if (response.getResultCode() == 0
                    && response.getChallengeQuestions().length > 2)
                {
                    startPinCreate();
                }
                else
                {
                    startCreateSecurityQuestion();
                }
            }

            @Override
            public void handleException(Exception ex)
            {
                // The password has already been changed on the server at this point, and the user
                // stays on this screen with the error dialog.
                Log.e(TAG, "Exception while processing GetChallengeQuestionsRequest: " + ex.getLocalizedMessage(), ex);
                PaymentUtils.showErrorDialogResource(FirstLoginPasswordActivity.this, getSupportFragmentManager(), R.string.dialog_webservice_error);
            }
        });
    }

    /**
     * The lookaheads require at least one digit, one lowercase and one uppercase ASCII letter
     * anywhere, and the main part limits the total length to 8 through 32 characters. "Abcdefg1"
     * passes, "abcdefg1" fails for lack of an uppercase letter, and "Ab1" fails on length.
     */
    private boolean isPasswordValid(String password)
    {
        String passwordPattern = "^(?=.*\\d)(?=.*[a-z])(?=.*[A-Z]).{8,32}$";
        Pattern pattern = Pattern.compile(passwordPattern);

        Matcher matcher = pattern.matcher(password);

        return matcher.matches();
    }

    /**
     * Shows the given text under the new-password error title. The OK button has no listener, so
     * it only dismisses the dialog.
     */
    private void showErrorDialog(String message)
    {
        AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(this);
        builder.setTitle(R.string.new_password_error);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.OK, null);
        builder.show(getSupportFragmentManager());
    }

    /**
     * Records the user ID and logged-in state before launching PIN creation with change_pin set.
     * finish() removes this screen, so Back does not return to it.
     */
    private void startPinCreate()
    {
        String password = passwordText.getText().toString().trim();
        PaymentUtils.setUserId(username);
        PaymentUtils.setLoggedIn(true);

        Intent intent = new Intent(this, PinCreateActivity.class);
        intent.putExtra("change_pin", true);
        intent.putExtra("username", username);
        intent.putExtra("password", password);
        startActivity(intent);
        finish();
    }

    private void startCreateSecurityQuestion()
    {
        // Reads the field again instead of taking a parameter. After trimming, the text equals the
        // password that was just sent as the new one, unless the field was edited during the
        // request.
        String password = passwordText.getText().toString().trim();

        Intent intent = new Intent(this, CreateSecurityQuestionActivity.class);
        intent.putExtra("username", username);
        intent.putExtra("password", password);
        startActivity(intent);
        finish();
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The action bar may be absent, so it is hidden only when one exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
		setContentView(R.layout.activity_first_login_password);

        Intent intent = getIntent();
        username = intent.getStringExtra("username");
        currentPassword = intent.getStringExtra("password");

        passwordText = (EditText)findViewById(R.id.password_text_view);
        confirmPasswordText = (EditText)findViewById(R.id.confirmPasswordTextView);

        // While a field is empty the thin default font is used; once text is entered the field
        // switches to the icon font, which works with the masking transformation.
        Typeface iconFont = Typeface.createFromAsset(getAssets(), "fonts/tsys_icon_font.ttf");
        final Typeface defaultFont = Typeface.createFromAsset(getAssets(), "fonts/SF-UI-Display-Thin.otf");
        passwordText.setTypeface(defaultFont);
        confirmPasswordText.setTypeface(defaultFont);

        // A final copy lets the anonymous TextWatchers capture the icon font.
        final Typeface icons = iconFont;
        passwordText.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable s)
            {
                // The watcher runs after every edit, so the font follows the current length.
                // Deleting the last character brings back the default font and zero spacing.
                if(s.length()>0)
                {
                    passwordText.setTypeface(icons);
                    // setLetterSpacing exists only from API 21, so older devices keep the font
                    // swap without the spacing change.
                    if (Build.VERSION.SDK_INT >= 21)
                    {
                        passwordText.setLetterSpacing((float)0.3);
                    }
                }
                else
                {
                    passwordText.setTypeface(defaultFont);
                    if (Build.VERSION.SDK_INT >= 21)
                    {
                        passwordText.setLetterSpacing((float)0.0);
                    }

                }
            }

            @SuppressWarnings("unused")
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @SuppressWarnings("unused")
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });
        // Masks the typed characters when they are displayed. The field still holds the real text
        // that is read on Save.
        passwordText.setTransformationMethod(new MaskedPasswordTransformation());

        confirmPasswordText.setTypeface(defaultFont);
        confirmPasswordText.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable s)
            {
                if(s.length()>0)
                {
                    confirmPasswordText.setTypeface(icons);
                    if (Build.VERSION.SDK_INT >= 21)
                    {
                        confirmPasswordText.setLetterSpacing((float)0.3);
                    }
                }
                else
                {
                    confirmPasswordText.setTypeface(defaultFont);
                    if (Build.VERSION.SDK_INT >= 21)
                    {
                        confirmPasswordText.setLetterSpacing((float)0.0);
                    }
                }
            }

            @SuppressWarnings("unused")
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @SuppressWarnings("unused")
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        confirmPasswordText.setTransformationMethod(new MaskedPasswordTransformation());
	}
	
	/**
	 * The checks run in order and the first failure picks the message: empty fields, then
	 * mismatch, then the pattern rules. For example, "Abcdefg1" and "Abcdefg2" fail as a mismatch
	 * before the pattern is tested. Both inputs are trimmed, so leading and trailing spaces are
	 * never part of the password.
	 */
	public void saveButton_onClick(View view)
    {
        final String newPassword = passwordText.getText().toString().trim();
        final String confirmPassword = confirmPasswordText.getText().toString().trim();

        // 0 only marks that no message has been chosen yet. Every path that reaches the final
        // dialog has replaced it with a string resource ID.
        int errorMessage = 0;
        if (TextUtils.isEmpty(newPassword) || TextUtils.isEmpty(confirmPassword))
        {
            errorMessage = R.string.new_password_error_empty_fields;
        }
        else if (!newPassword.equals(confirmPassword))
        {
            errorMessage = R.string.new_password_error_no_match;
        }
        else if (!isPasswordValid(newPassword))
        {
            errorMessage = R.string.new_password_error_invalid_password;
        }
        else
        {
            // Without a network connection the no-connection dialog is shown and nothing is sent.
            // The early return skips the validation dialog below.
            if (!PaymentUtils.isNetworkConnected(this))
            {
                showNoConnectionDialog();
                return;
            }
            ServiceExecutor.execute(
                this,
                new ServiceCallback<ChangePasswordResponse>()
                {
                    @Override
                    public ChangePasswordResponse executeService() throws IOException
                    {
                        final ChangePasswordRequest request = new ChangePasswordRequest();
                        request.setUsername(username);
                        request.setCurrentPassword(currentPassword);
                        request.setNewPassword(newPassword);

                        return MerchantRestClient.getInstance().changePassword(request);
                    }

                    @Override
                    public void onSuccess(ChangePasswordResponse response)
                    {
                        // On success, currentPassword is updated so that if loading challenge
                        // questions fails and Save is pressed again, the new password is sent as
                        // the current one. A non-zero code shows the server's own result message.
                        if (response.getResultCode() == 0)
                        {
                            // Success.  Load challenge questions
                            currentPassword = newPassword;
                            loadChallengeQuestions();
                        }
                        else
                        {
                            showErrorDialog(response.getResult().getResultMessage());
                        }
                    }

                    @Override
                    public void handleException(Exception ex)
                    {
                        // Exceptions from the change request show a generic web-service error, and
                        // both fields keep their contents.
                        Log.e(TAG, "Exception while processing AuthenticateUsernamePasswordRequest: " + ex.getLocalizedMessage(), ex);
                        PaymentUtils.showErrorDialogResource(FirstLoginPasswordActivity.this, getSupportFragmentManager(), R.string.dialog_webservice_error);
                    }
                });
            // The request runs asynchronously, and this return keeps the validation dialog from
            // also being shown.
            return;
        }

        // Reached only when a local check failed, so errorMessage holds the matching string
        // resource.
        showErrorDialog(getString(errorMessage));
    }
}
